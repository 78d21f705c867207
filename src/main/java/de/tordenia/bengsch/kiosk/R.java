package de.tordenia.bengsch.kiosk;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int kiosk_leiste_grund = 0x7f070066;

        public static int kiosk_knopf = 0x7f070065;

        public static int kiosk_ic_start = 0x7f070064;

        public static int kiosk_ic_geraet = 0x7f070063;
    }

    public static final class id {

        private id() {}

        /** Kennzeichen einer WebView, an der die Druckschnittstelle schon hängt. */
        public static int kiosk_druck_marke = 0x7f080068;

        /** Kennzeichen einer WebView, deren User-Agent die Fassungskennung schon trägt. */
        public static int kiosk_kennung_marke = 0x7f080069;
    }
}
