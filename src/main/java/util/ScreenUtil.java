package util;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers the screens share: a short message, the language of the app code and the stamp
 * of a new row.
 */
public final class ScreenUtil {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The stored app code as a language for new Locale(..): "kr" is Korean ("ko").
     */
    public static String languageOf(String appCode) {
        return "kr".equals(appCode) ? "ko" : appCode;
    }

    /**
     * Date and time to the millisecond, the key of a new REG_DT or PIN_DT.
     */
    public static String timestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }
}
