/*
 * Tests for operator creation in MOR, for payment details and their summary, and for the phone and
 * country helpers used to classify dialled numbers.
 */
package com.wellezo.softphone

import com.wellezo.softphone.data.MorOperatorApi
import com.wellezo.softphone.data.PaymentRepository
import com.wellezo.softphone.util.CountryData
import com.wellezo.softphone.util.PhoneFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PublicCallsTest : AppTest() {

    @Test
    fun operatorIsCreatedOnceInMor() {
        val created = MorOperatorApi.create("127.0.0.1", "OP-30-TB", "Ana", "Pérez", "+573001234567", app)
        assertTrue(created.ok)
        assertEquals("OP-30-TB" to 1, created.operatorName to created.poolId)
        // The returned provider id must match the one the stub stored for the operator.
        assertEquals(servers.mor.operators["OP-30-TB"], created.providerId)
        assertTrue(created.password.isNotBlank())
        // No request reached the stub over plain HTTP.
        assertEquals(emptyList<String>(), servers.mor.plainHttp)

        val again = MorOperatorApi.create("127.0.0.1", "OP-30-TB", "Ana", "Pérez", "+573001234567", app)
        // Creating the same operator twice fails with the server's message and records an issue.
        assertEquals(false to "El operador ya existe", again.ok to again.error)
        assertEquals("Error al crear operador", ErrorCenter.recent(app)[0].title)
    }

    @Test
    fun paymentSummaryFollowsTheMethod() {
        val repo = PaymentRepository(app)
        // With nothing saved, the method is Bre-B and the empty number shows as a dash.
        assertEquals("Bre-B · Celular: —", repo.summary())
        repo.save(PaymentRepository.PaymentInfo(method = PaymentRepository.Method.BANCO, bankName = "Bancolombia", accountType = "Corriente", accountNumber = "123"))
        assertEquals("Bancolombia · Corriente 123", repo.summary())
        assertEquals("Bancolombia", PaymentRepository(app).load().bankName)
    }

    @Test
    fun phoneFormatTakesTheLongestDialCode() {
        assertEquals(PhoneFormat.Destination("+573001234567", "Colombia", "🇨🇴"), PhoneFormat.classify("+57 300 123 4567"))
        // A leading 00 is read as the international prefix and replaced by +.
        assertEquals("+34911222333", PhoneFormat.classify("0034 911 222 333").number)
        // Both 1809 and 1 match, and the longer dial code wins, giving the Dominican Republic
        // rather than the United States.
        assertEquals("República Dominicana", PhoneFormat.classify("18095551234").country)
        assertEquals("Estados Unidos", PhoneFormat.classify("12125551234").country)
        // An unknown code keeps the digits with a leading +, under country Desconocido.
        assertEquals(PhoneFormat.Destination("+999", "Desconocido", "🏳"), PhoneFormat.classify("999"))
        // Input without digits gives an empty number.
        assertEquals(PhoneFormat.Destination("", "Desconocido", "🏳"), PhoneFormat.classify("anonymous"))
    }

    @Test
    fun countryDataFindsAndFormatsCountries() {
        // The lookup ignores case, and Colombia sits first in the list.
        assertEquals(0, CountryData.indexOfIso("co"))
        assertEquals(-1, CountryData.indexOfIso("ZZ"))
        assertEquals("🇪🇸 +34 España", CountryData.compact(CountryData.ALL[CountryData.indexOfIso("ES")]))
        // Every dial code is stored as digits only, without +.
        assertTrue(CountryData.ALL.all { it.dial.all(Char::isDigit) })
    }
}
