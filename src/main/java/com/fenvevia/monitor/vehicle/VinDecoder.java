/*
 * Splits a VIN into its manufacturer, descriptor and model-year parts, while decode only checks
 * the VIN's shape, so its result never names a model or a capacity.
 */
package com.fenvevia.monitor.vehicle;

/**
 * Lê as partes do VIN (ISO 3779): WMI, VDS e o ano-modelo. Não há tabela de modelos nem de
 * capacidades aqui, então decode nunca chega a confiança "high" e o resolver segue adiante.
 */
public final class VinDecoder {

    /** Códigos de ano da 10ª posição, em ordem a partir de 2010 (sem I, O, Q, U, Z e 0). */
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    /**
     * Result of decode: model null and kwh -1 whenever decode builds it, with confidence "low" or
     * "none".
     */
    public static final class Decoded {
        public final String model;
        public final double kwh;
        public final String confidence;
        public final String matchedPrefix;

        public Decoded(String model, double kwh, String confidence, String matchedPrefix) {
            this.model = model;
            this.kwh = kwh;
            this.confidence = confidence;
            this.matchedPrefix = matchedPrefix;
        }
    }

    /** Fabricante: posições 1-3. */
    public static String getWmi(String vin) {
        // Upper-cased, so "abc..." gives "ABC"; shorter input gives null.
        return vin == null || vin.length() < 3 ? null : vin.substring(0, 3).toUpperCase();
    }

    /** Descrição do veículo: posições 4-9. */
    public static String getVds(String vin) {
        return vin == null || vin.length() < 9 ? null : vin.substring(3, 9).toUpperCase();
    }

    /** Ano-modelo pelo 10º caractere (ciclo 2010-2039: os carros que rodam este app são desse período); 0 se inválido. */
    public static int getModelYear(String vin) {
        if (vin == null || vin.length() < 10) return 0;
        // Lower case is accepted; 'N' is index 12 in YEAR_CODES, so 2022, while a letter outside
        // the list, such as 'I', gives 0.
        int i = YEAR_CODES.indexOf(Character.toUpperCase(vin.charAt(9)));
        return i < 0 ? 0 : 2010 + i;
    }

    /**
     * O VIN só diz fabricante, descrição e ano: sem modelo nem kWh. Um VIN de 17 caracteres
     * válidos dá confiança "low" (o WMI como prefixo lido), qualquer outro "none".
     */
    public static Decoded decode(String vin) {
        String v = vin == null ? "" : vin.trim().toUpperCase();
        // Exactly 17 allowed characters: I, O and Q never match, and surrounding spaces were
        // already trimmed.
        boolean valid = v.matches("[A-HJ-NPR-Z0-9]{17}");
        return new Decoded(null, -1, valid ? "low" : "none", valid ? getWmi(v) : null);
    }
}
