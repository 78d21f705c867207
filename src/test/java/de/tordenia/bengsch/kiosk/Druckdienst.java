/*
 * Shadows PrintManager on the print service; tests reach the instance through Shadow.extract to
 * read recorded job names or to set versagt.
 */
package de.tordenia.bengsch.kiosk;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Steht für den Druckdienst des Geräts, den Robolectric nicht hat: nimmt Druckaufträge an und
 * merkt sich ihre Namen. Ein Test kann ihn versagen lassen, wie einen Dienst, der nicht läuft.
 */
@Implements(PrintManager.class)
public class Druckdienst {

    public final List<String> auftraege = new ArrayList<>();

    public boolean versagt;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter inhalt, PrintAttributes vorgaben) {
        // The throw comes before the add, so a failed job is never recorded.
        if (versagt) throw new IllegalStateException("Druckdienst nicht erreichbar");
        auftraege.add(name);
        // Callers always get null instead of a PrintJob.
        return null;
    }
}
