package res;

import com.quaridor.suteyoil.R;

/** View-tag keys shared by the views that keep state in tags. */
public final class ViewTags {
    public static final int CHILDREN_ALPHA_TAG = R.id.children_alpha_tag;

    private ViewTags() {
    }
}
