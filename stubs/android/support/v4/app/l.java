// Stand-in for the support library's Fragment (shrunk name l); hands on to the framework's android.app.Fragment.
package android.support.v4.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends android.app.Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        e();
        super.onDestroy();
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onDestroy */
    public void e() {
    }

    /** getActivity */
    public final m h() {
        return (m) getActivity();
    }

    /** getString */
    public final String a(int resId) {
        return getString(resId);
    }

    /** getArguments */
    public final Bundle g() {
        return getArguments();
    }

    /** setArguments */
    public final void g(Bundle args) {
        setArguments(args);
    }

    /** startActivity */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    /** isAdded */
    public final boolean l() {
        return isAdded();
    }
}
