// Stand-in for the system print service (the device's print spooler): takes each print job that an app's
// PrintManager sends, keeps it as queued ("name media-size"), and opens the print dialog (an outside screen here).
package flutter.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class PrintSpooler extends IPrintManager.Default {
    public static final List<String> jobs = new CopyOnWriteArrayList<>();
    private final Context context;

    private PrintSpooler(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class, new PrintSpooler(context));
    }

    @Override
    public Bundle print(String name, IPrintDocumentAdapter adapter, PrintAttributes attributes, String packageName,
                        int appId, int userId) {
        if (attributes == null) {   // the print dialog's defaults (this device's locale is en-US)
            attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build();
        }
        // Unlike the system print service, the job gets no app id and starts queued rather than
        // created, and the dialog intent carries no job, adapter or package extras.
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(name);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_QUEUED);
        jobs.add(name + " " + (attributes.getMediaSize() == null ? "" : attributes.getMediaSize().getId()));
        Bundle result = new Bundle();
        result.putParcelable(PrintManager.EXTRA_PRINT_JOB, info);
        result.putParcelable(PrintManager.EXTRA_PRINT_DIALOG_INTENT, PendingIntent.getActivity(context, 0,
                new Intent("android.print.PRINT_DIALOG"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        return result;
    }
}
