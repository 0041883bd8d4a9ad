package app.util

import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.text.TextUtils
import android.util.Log

/**
 * Utility for easily creating common intent types
 */
object IntentFactory {
  @JvmStatic
  fun createViewIntent(url: String, title: String?): Intent {
    return Intent.createChooser(
      Intent(Intent.ACTION_VIEW, Uri.parse(url)),
      title
    )
  }

  @JvmStatic
  fun createUrlIntent(url: String, title: String?): Intent? {
    val uri: Uri = Uri.parse(url)
    // Returns null only for mailto without an address or sms without a host. Every other scheme
    // opens a view chooser.
    return when (uri.scheme) {
      "mailto" -> {
        // mailto URIs are opaque: MailTo reads the address before "?" and the "to" header, which
        // it joins with ", ".
        val mail = MailTo.parse(url)
        createEmailIntent(
          mail.to?.trimStart(',', ' ')?.ifEmpty { null } ?: return null,
          mail.subject,
          title
        )
      }
      "sms" -> {
        val parts = (uri.host ?: return null).split("&")
        Log.d("boom", parts.toString())
        createSmsIntent(
          parts[0],
          if (parts.size > 1) parts[1].replace("body=", "") else null,
          title
        )
      }
      else -> {
        createViewIntent(url, title)
      }
    }
  }

  @JvmStatic
  fun createGeoIntent(lat: Double, lng: Double, title: String?, subTitle: String?): Intent {
    // The title is URL-encoded into the label in parentheses: 1.5, 2.5 with "A B" gives
    // geo:0,0?q=1.5,2.5(A%20B).
    val uri = Uri.parse("geo:0,0?q=$lat,$lng${if (!TextUtils.isEmpty(title)) "(${Uri.encode(title)})" else ""}")
    return Intent(Intent.ACTION_VIEW, uri)
  }

  @JvmStatic
  fun createEmailIntent(email: String, subject: String?, title: String?): Intent {
    val emailIntent = Intent(Intent.ACTION_SEND)
    emailIntent.type = "text/plain"
    // EXTRA_EMAIL takes an array of addresses, not a single string.
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    return Intent.createChooser(emailIntent, title)
  }

  @JvmStatic
  fun createSmsIntent(phone: String, body: String?, title: String?): Intent {
    val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
    smsIntent.putExtra("sms_body", body)
    return Intent.createChooser(smsIntent, title)
  }
}
