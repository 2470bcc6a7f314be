// Stands in for androidx.fragment.app.DialogFragment: a fragment whose view is shown in its own Dialog, not in a
// container; dismissing the dialog removes the fragment.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;

public class DialogFragment extends Fragment {
    private Dialog mDialog;
    private boolean mDismissed = true;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        if (mDismissed) return;
        mDismissed = true;
        if (mDialog != null) mDialog.dismiss();
        if (mFragmentManager != null) mFragmentManager.beginTransaction().remove(this).commit();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog gets no theme here, while androidx builds it with getTheme(), which setStyle
        // can change.
        return new Dialog(requireContext());
    }

    @Override
    void placeView(ViewGroup container) {
        mDialog = onCreateDialog(null);
        if (mView != null) mDialog.setContentView(mView);
        mDialog.setOnDismissListener(dialog -> dismiss());
    }

    @Override
    void removeView() {
        if (mDialog == null) return;
        mDialog.setOnDismissListener(null);
        mDialog.dismiss();
        mDialog = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null) mDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) mDialog.hide();
    }
}
