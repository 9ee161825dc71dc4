// A stand-in for the pix library's Options, written for this app: only the members this app calls.
// Pix reads the request code; the other settings are kept as given.
package com.fxn.pix;

import java.io.Serializable;
import java.util.ArrayList;

public class Options implements Serializable {
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;

    private int requestCode;
    private int count = 1;
    private boolean frontfacing;
    private ArrayList<String> preSelectedUrls = new ArrayList<>();
    private int screenOrientation;
    private String path;

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    public Options setFrontfacing(boolean frontfacing) {
        this.frontfacing = frontfacing;
        return this;
    }

    public Options setPreSelectedUrls(ArrayList<String> preSelectedUrls) {
        this.preSelectedUrls = preSelectedUrls;
        return this;
    }

    public Options setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public Options setPath(String path) {
        this.path = path;
        return this;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
