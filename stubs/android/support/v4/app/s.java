// Stand-in for the support library's FragmentTransaction (shrunk name s); hands on to the framework's FragmentTransaction.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class s {

    private final FragmentTransaction transaction;

    s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** replace */
    public s b(int containerViewId, l fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    /** add */
    public s a(int containerViewId, l fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /** hide */
    public s b(l fragment) {
        transaction.hide(fragment);
        return this;
    }

    /** show */
    public s c(l fragment) {
        transaction.show(fragment);
        return this;
    }

    /** setCustomAnimations */
    public s a(int enter, int exit, int popEnter, int popExit) {
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    /** addToBackStack */
    public s a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** commit */
    public int a() {
        return transaction.commit();
    }
}
