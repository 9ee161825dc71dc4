// A stand-in for the drawerbehavior library's AdvanceDrawerLayout, written for this app: only the
// members this app calls. It is a plain androidx DrawerLayout; the look-only settings are kept but
// change nothing on screen.
package com.infideap.drawerbehavior;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings are only stored, never read, so it acts as a plain DrawerLayout, unlike the library,
 * which scales and rounds the content view as the drawer slides.
 */
public class AdvanceDrawerLayout extends DrawerLayout {
    private final Set<Integer> customBehavior = new HashSet<>();
    private final Map<Integer, Float> radius = new HashMap<>();
    private final Map<Integer, Float> viewScale = new HashMap<>();
    private final Map<Integer, Float> viewElevation = new HashMap<>();
    private final Map<Integer, Float> drawerElevation = new HashMap<>();
    private float contrastThreshold;

    public AdvanceDrawerLayout(Context context) {
        super(context);
    }

    public AdvanceDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvanceDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void useCustomBehavior(int gravity) {
        customBehavior.add(gravity);
    }

    public void setRadius(int gravity, float value) {
        radius.put(gravity, value);
    }

    public void setViewScale(int gravity, float value) {
        viewScale.put(gravity, value);
    }

    public void setViewElevation(int gravity, float value) {
        viewElevation.put(gravity, value);
    }

    public void setDrawerElevation(int gravity, float value) {
        drawerElevation.put(gravity, value);
    }

    public void setContrastThreshold(float value) {
        contrastThreshold = value;
    }
}
