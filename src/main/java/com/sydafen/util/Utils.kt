/*
 * Turns URL-safe base64 into the standard alphabet and strips whitespace before java.util.Base64
 * decodes it, so wrapped share text decodes too.
 */
package com.sydafen.util

import java.util.Base64

object Utils {
  // Standard or URL-safe base64, padding optional, to text; "" when the text isn't base64.
  fun decode(text: String?): String {
    return try {
      val plain = text!!.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/')
      String(Base64.getDecoder().decode(plain))
    } catch (e: Exception) {
      ""
    }
  }
}
