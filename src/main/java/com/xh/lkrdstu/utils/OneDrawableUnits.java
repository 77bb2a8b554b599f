/*
 * Provides a single shared instance that builds background drawables from a resource id, choosing
 * how by API level. On API 19 and below it builds a selector that shows the same resource in each
 * state it lists. On newer versions it delegates to OneDrawable helpers that take an alpha value.
 */
package com.xh.lkrdstu.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;

import com.uilib.ondrawable.OneDrawable;
import com.xh.common.util.Utils;
import com.yuan.library.selector.SelectorDrawable;
import com.yuan.library.selector.SelectorFactory;

public class OneDrawableUnits {
    private static OneDrawableUnits oneDrawableUnits;

    /**
     * The whole body holds the class lock, so every call locks and at most one instance is ever
     * created.
     */
    public static OneDrawableUnits getInstance(){
        synchronized (OneDrawableUnits.class){
            if (oneDrawableUnits == null){
                synchronized (OneDrawableUnits.class){
                    if (oneDrawableUnits == null){
                        oneDrawableUnits = new OneDrawableUnits();
                    }
                }
            }
            return oneDrawableUnits;
        }
    }

    public Drawable createDrawable(int resId) {
        // Uses a default alpha of 0.4.
        return createDrawable(resId, 0.4F);
    }

    public Drawable createDrawable(int resId, float alpha) {
        // On this branch the alpha argument is not used; each state gets its own drawable loaded
        // from the same resource.
        if(isKitkat()){
            return SelectorFactory.create(new SelectorDrawable.SelectorBuilder()
                    .normalDrawable(Utils.getContext().getResources().getDrawable(resId))
                    .pressDrawable(Utils.getContext().getResources().getDrawable(resId))
                    .disableDrawable(Utils.getContext().getResources().getDrawable(resId))
                    .build());
        }else {
            return OneDrawable.createBgDrawableWithDarkMode(Utils.getContext(), resId, alpha);
        }
    }

    public  Drawable createBgColorWithAlphaModeDefault(int resId) {
        // Unlike createDrawable, no disabled state is set here, and the newer-version branch uses
        // a fixed alpha of 0.3.
        if(isKitkat()){
            return SelectorFactory.create(new SelectorDrawable.SelectorBuilder()
                    .normalDrawable(Utils.getContext().getResources().getDrawable(resId))
                    .pressDrawable(Utils.getContext().getResources().getDrawable(resId))
                    .build());
        }else {
            return OneDrawable.createBgColorWithAlphaMode(Utils.getContext(), resId, 0.3F);
        }

    }

    private static boolean isKitkat() {
       // Uses <=, so KitKat itself (API 19) takes the selector branch.
       return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }
}
