/*
 * Fixed list of dial codes used by the country picker and by PhoneFormat's prefix lookup. Each
 * country's flag is built from its ISO code.
 */
package com.wellezo.softphone.util

/**
 * Países del selector de prefijo: código ISO, código de marcación (solo dígitos), nombre en
 * español y bandera. Colombia va primero: es el país por defecto.
 */
object CountryData {

    /**
     * The flag maps each ISO letter to a regional indicator starting at U+1F1E6 for 'A'. For "CO",
     * C is +2 and O is +14. It expects two Latin letters.
     */
    data class Country(val iso: String, val dial: String, val name: String) {
        /** Bandera emoji formada por los dos indicadores regionales del código ISO. */
        val flag: String
            get() = iso.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    /**
     * The US and Canada share "1", while Puerto Rico's "1787" and República Dominicana's "1809"
     * are longer, so PhoneFormat's longest match picks those two. For other "1" numbers the US
     * wins because it comes first.
     */
    val ALL: List<Country> = listOf(
        Country("CO", "57", "Colombia"),
        Country("AR", "54", "Argentina"),
        Country("BO", "591", "Bolivia"),
        Country("BR", "55", "Brasil"),
        Country("CL", "56", "Chile"),
        Country("CR", "506", "Costa Rica"),
        Country("CU", "53", "Cuba"),
        Country("EC", "593", "Ecuador"),
        Country("SV", "503", "El Salvador"),
        Country("ES", "34", "España"),
        Country("US", "1", "Estados Unidos"),
        Country("CA", "1", "Canadá"),
        Country("GT", "502", "Guatemala"),
        Country("HN", "504", "Honduras"),
        Country("MX", "52", "México"),
        Country("NI", "505", "Nicaragua"),
        Country("PA", "507", "Panamá"),
        Country("PY", "595", "Paraguay"),
        Country("PE", "51", "Perú"),
        Country("PR", "1787", "Puerto Rico"),
        Country("DO", "1809", "República Dominicana"),
        Country("UY", "598", "Uruguay"),
        Country("VE", "58", "Venezuela"),
    )

    /** Una fila del selector, p. ej. "🇨🇴 +57 Colombia". */
    fun compact(country: Country): String = "${country.flag} +${country.dial} ${country.name}"

    /** Posición del país con ese código ISO en [ALL], o -1 si no está. */
    fun indexOfIso(iso: String): Int = ALL.indexOfFirst { it.iso.equals(iso, ignoreCase = true) }
}
