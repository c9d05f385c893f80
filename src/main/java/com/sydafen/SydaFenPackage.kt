/*
 * Gives the React Native host exactly one native module, a SydaFenModule built on the host's
 * application context.
 */
package com.sydafen

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class SydaFenPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(SydaFenModule(reactContext))
  }
}
