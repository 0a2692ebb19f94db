package app.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quaridor.ccmd.application.CcmdApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public abstract class AppVersion {
    public static final Version parseVersion(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        try {
            int length = str.length();
            int i10 = 0;
            int i11 = 0;
            // cut off everything from the first '-' or '+' on
            while (true) {
                if (i11 < length) {
                    if (!StringsKt.contains(Integer.parseInt("0") != 0 ? null : "-+", Integer.parseInt("0") != 0 ? '\u0001' : str.charAt(i11), false)) {
                        i11++;
                    } else {
                        String substring = Integer.parseInt("0") != 0 ? null : str.substring(0, i11);
                        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
                        str = substring;
                        break;
                    }
                } else {
                    break;
                }
            }
            // numeric parts, padded with zeros, first three kept
            Sequence l10 = SequencesKt.map(Integer.parseInt("0") != 0 ? null : StringsKt.splitToSequence(str, new char[]{'.'}, false, 0), IntParser.INSTANCE);
            List n10 = SequencesKt.toList(SequencesKt.take(Integer.parseInt("0") != 0 ? null : SequencesKt.plus(l10, SequencesKt.sequenceOf(new Integer[]{Integer.valueOf(i10), Integer.valueOf(i10)})), 3));
            if (Integer.parseInt("0") == 0) {
                i10 = 1;
            } else {
                n10 = null;
            }
            if (i10 != 0) {
                return new Version(n10);
            }
            return null;
        } catch (Exception e10) {
            FirebaseCrashlytics.getInstance().recordException(e10);
            return null;
        }
    }

    public static final Version currentVersion() {
        try {
            Context context = CcmdApplication.Companion.getInstance();
            Intrinsics.checkNotNull(context);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String str = packageInfo.versionName;
            if (str != null) {
                return parseVersion(str);
            }
            return null;
        } catch (PackageManager.NameNotFoundException e10) {
            FirebaseCrashlytics.getInstance().recordException(e10);
            return null;
        }
    }

    static final class IntParser extends Lambda implements Function1 {
        public static final IntParser INSTANCE = new IntParser();

        IntParser() {
            super(1);
        }

        public final Integer parse(String string) {
            Intrinsics.checkNotNullParameter(string, "string");
            return Integer.valueOf(Integer.parseInt(string));
        }

        @Override
        public Object invoke(Object o) {
            return parse((String) o);
        }
    }
}
