/*
 * Loads images with Picasso into image views, custom targets and map markers through one shared
 * instance. loadInto turns a "type|value" or "type|library|value" source into a URL, building CDN
 * addresses through ImageCdnHelper, before loading. Marker loads keep their Picasso target in a
 * set until the bitmap arrives or fails, then swap the marker's icon.
 */
package app.format;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import com.quaridor.ccmd.ui.TouchHandler;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.ui.ImageCdnHelper;

public class ImageLoader {

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        // The holder class is initialised on the first call, so the instance is created once, on
        // demand.
        return InstanceHolder.INSTANCE;
    }

    public void load(String url, ImageView imageView) {
        Picasso.get().load(url).into(imageView);
    }

    public void init(Context ctx) {
        // Keeps the application context rather than the one passed in, so an activity handed to
        // init is not held.
        appContext = ctx.getApplicationContext();
    }


    private Context appContext;

    // Picasso holds targets weakly, so marker targets are kept here until their load finishes.
    private final Set<Target> pendingMarkerTargets = new HashSet<>();

    public void loadInto(String sSource, TouchHandler viewCallback) {

        // source is either "type|value" or "type|library|value"
        String[] split = sSource.split("\\|");

        // split drops trailing empty pieces, so "URL|" gives one piece; any count other than two
        // or three leaves type and value empty and falls to the default branch.
        String sSourceType = "";
        String sLibrary = "default";
        String sUrl = "";

        if (split.length == 2) {
            sSourceType = split[0].trim().toUpperCase();
            sUrl = split[1];
        }

        // For example "CDN|icons|logo.png" gives type CDN, library icons and value logo.png.
        if (split.length == 3) {
            sLibrary = split[0].trim();
            sSourceType = sLibrary.toUpperCase();
            sLibrary = split[1].trim();
            sUrl = split[2].trim();
        }

        switch (sSourceType) {
            case "URL":
                sSource = sUrl;
                break;
            // A two-part "CDN|logo.png" keeps the library "default", so the prefix passed on is
            // "CDN | default".
            case "CDN":
                // load from image cdn
                StringBuilder sb = new StringBuilder();
                sb.append(sSourceType);
                sb.append(" | ");
                sb.append(sLibrary);

                // then generate the cdn url
                sSource = ImageCdnHelper.buildImageUrl(sb.toString(), sUrl);
                break;
            default:
                // Any other type, including an empty one, builds a URL from the value with an
                // empty prefix.
                sSource = ImageCdnHelper.buildImageUrl("", sUrl);
        }

        // An empty result loads nothing and leaves the handler untouched.
        if (!TextUtils.isEmpty(sSource)) {
            Picasso.get().load(sSource).into(viewCallback);

        }
    }

    public void setMarkerIcon(String url, final Marker marker) {
        // Failure and prepare leave the marker's current icon in place.
        Target target = new Target() {
            @Override
            public void onBitmapFailed(Exception paramException, Drawable paramDrawable) {
                pendingMarkerTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable paramDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap paramBitmap, Picasso.LoadedFrom paramLoadedFrom) {
                BitmapDescriptor bdf = BitmapDescriptorFactory.fromBitmap(paramBitmap);
                pendingMarkerTargets.remove(this);
                marker.setIcon(bdf);

            }
        };
        // Added before the load starts so the target stays reachable for the whole request; both
        // the loaded and the failed callbacks remove it.
        pendingMarkerTargets.add(target);
        Picasso.get().load(url).into(target);
    }

    private static abstract class InstanceHolder {
        public static final ImageLoader INSTANCE = new ImageLoader();
    }
}
