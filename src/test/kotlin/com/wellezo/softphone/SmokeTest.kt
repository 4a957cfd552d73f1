package com.wellezo.softphone

import android.os.Looper
import com.wellezo.softphone.ui.CreateOperatorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun opens() {
        val a = Robolectric.buildActivity(CreateOperatorActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(a.application.javaClass.name)
        assertEquals(23, a.findViewById<android.widget.Spinner>(R.id.spinner_country).adapter.count)
    }
}
