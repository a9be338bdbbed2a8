// Stand-in for the StartApp Ad object; an empty placeholder, no ad server here.
package com.startapp.android.publish;

public class Ad {

    public Ad() {
    }
}
