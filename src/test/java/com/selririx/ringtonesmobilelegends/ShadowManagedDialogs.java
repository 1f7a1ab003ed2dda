package com.selririx.ringtonesmobilelegends;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Android's part of managed dialogs: every showDialog prepares the dialog again, also one that
 * already exists, and a recreated activity shows again, and so prepares, the dialogs that were
 * showing. Robolectric's ShadowActivity prepares a dialog only when it creates it, and keeps none.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Implementation
    protected void saveManagedDialogs(Bundle outState) {
        ArrayList<Integer> showing = new ArrayList<>();
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
            if (dialog.getValue().isShowing()) {
                showing.add(dialog.getKey());
            }
        }
        outState.putIntegerArrayList("ShowingManagedDialogs", showing);
    }

    @Implementation
    protected void restoreManagedDialogs(Bundle savedInstanceState) {
        for (int id : savedInstanceState.getIntegerArrayList("ShowingManagedDialogs")) {
            showDialog(id, null);
        }
    }
}
