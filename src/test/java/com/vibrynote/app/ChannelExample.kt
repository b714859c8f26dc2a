/*
 * Plays the Dart side for one call: it builds MainActivity, picks the handler by the channel
 * property, builds the arguments from properties and prints whichever answer comes back.
 */
package com.vibrynote.app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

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
        // args wins over arg. Each comma piece splits at its first =, so a=b=c gives key a with
        // value b=c; a piece without = maps to itself; on a repeated key, the last one wins.
        val args: Any? = System.getProperty("args")
            ?.split(",")?.associate { it.substringBefore("=") to it.substringAfter("=") }
            ?: System.getProperty("arg")
        // An unknown or missing channel prints the registered names and ends the test without
        // failing it.
        val handler = activity.channels[System.getProperty("channel")]
            ?: return println("no channel ${System.getProperty("channel")}; channels: ${activity.channels.keys}")
        // Without a method property, the call's name is empty.
        handler.onMethodCall(MethodCall(System.getProperty("method", ""), args), object : MethodChannel.Result {
            override fun success(value: Any?) = println("success: $value")
            override fun error(code: String, message: String?, details: Any?) = println("error: $code $message")
            override fun notImplemented() = println("not implemented")
        })
    }
}
