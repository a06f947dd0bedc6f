/*
 * Stand-in for the print system, which Robolectric lacks: it takes the print job in
 * PrintManager's place, runs its document adapter as far as it runs here (the PDF that the
 * adapter writes needs native graphics), and finishes it. Set as a shadow in robolectric.properties.
 */
package com.quavotia.papermatesfull.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSystem {
    private static final List<PrintDocumentInfo> sJobs = new ArrayList<PrintDocumentInfo>();

    /**
     * @return the documents of the print jobs taken, by their layout
     */
    public static List<PrintDocumentInfo> getJobs() {
        return sJobs;
    }

    @Implementation
    protected PrintJob print(String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
        final PrintAttributes printerAttributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("stub", "stub", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        adapter.onStart();
        adapter.onLayout(null, printerAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                sJobs.add(info);
                write(adapter);
            }
        }, null);
        adapter.onFinish();
        return null;
    }

    private static void write(PrintDocumentAdapter adapter) {
        try {
            File file = File.createTempFile("print", ".pdf");
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                    });
            fd.close();
            file.delete();
        } catch (Throwable e) {
            // the PDF can't be drawn without native graphics
        }
    }
}
