/*
 * An animatable Property that treats the alpha of all of a ViewGroup's children as one value; set
 * stores the value as a view tag so get can report it back, and pushes it onto each current child.
 */
package app.animation;

import res.ViewTags;

import android.util.Property;
import android.view.ViewGroup;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    /**
     * The private constructor makes this the single instance, for use with property animators.
     */
    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    public Float getChildrenAlpha(ViewGroup viewGroup) {
        Float alpha = (Float)viewGroup.getTag(ViewTags.CHILDREN_ALPHA_TAG);
        // A group that has never been set reports fully opaque, 1.
        return alpha != null?alpha:Float.valueOf(1.0F);
    }

    public void setChildrenAlpha(ViewGroup viewGroup, Float alpha) {
        float value = alpha;
        viewGroup.setTag(ViewTags.CHILDREN_ALPHA_TAG, Float.valueOf(value));

        // Only children present now are updated; a child added later keeps its own alpha until the
        // next set.
        for(int i = 0; i < viewGroup.getChildCount(); ++i) {
            viewGroup.getChildAt(i).setAlpha(value);
        }
    }

    @Override
    public Float get(ViewGroup viewGroup) {
        return getChildrenAlpha(viewGroup);
    }

    @Override
    public void set(ViewGroup viewGroup, Float alpha) {
        setChildrenAlpha(viewGroup, alpha);
    }
}
