/*
 * Turns a raw number into a +digits form plus a country name and flag. Unmatched or empty input
 * gets "Desconocido" and a neutral flag.
 */
package com.wellezo.softphone.util

/**
 * Clasifica un número marcado o recibido por su código de país, con los países de [CountryData].
 */
object PhoneFormat {

    data class Destination(val number: String, val country: String, val flag: String)

    private const val UNKNOWN_COUNTRY = "Desconocido"
    private const val NEUTRAL_FLAG = "🏳"

    /**
     * Toma los dígitos de [raw] (sin el + o el 00 iniciales) y busca el código de marcación más
     * largo que los inicia; a igual largo gana el primero de la lista. Sin dígitos, el número
     * queda vacío.
     */
    fun classify(raw: String): Destination {
        // "+", spaces and dashes drop out, so "0057 300" becomes "57300".
        val digits = raw.filter { it.isDigit() }.let { if (it.startsWith("00")) it.drop(2) else it }
        if (digits.isEmpty()) return Destination("", UNKNOWN_COUNTRY, NEUTRAL_FLAG)
        // For example, "18095551234" matches both "1" and "1809", and República Dominicana wins.
        val country = CountryData.ALL.filter { digits.startsWith(it.dial) }.maxByOrNull { it.dial.length }
        return Destination("+$digits", country?.name ?: UNKNOWN_COUNTRY, country?.flag ?: NEUTRAL_FLAG)
    }
}
