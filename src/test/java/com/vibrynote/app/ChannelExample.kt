package com.vibrynote.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import t0.c_2
import x3.i_2

/**
 * Starts MainActivity under Robolectric and plays the Dart side for one call:
 * mvn -q test -Dtest=ChannelExample -Dchannel=nativebridge/system -Dmethod=wifiSsid
 * with -Darg=text (the arguments) or -Dargs=key=value,key=value (a map). Prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val args: Any? = System.getProperty("args")
            ?.split(",")?.associate { it.substringBefore("=") to it.substringAfter("=") }
            ?: System.getProperty("arg")
        val handler = activity.channels[System.getProperty("channel")]
            ?: return println("no channel ${System.getProperty("channel")}; channels: ${activity.channels.keys}")
        handler.i(c_2(System.getProperty("method", ""), args), object : i_2 {
            override fun b(value: Any?) = println("success: $value")
            override fun a(code: String, message: String?, details: Any?) = println("error: $code $message")
            override fun c() = println("not implemented")
        })
    }
}
