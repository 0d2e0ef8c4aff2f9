// Stand-in for the vendor's miuix animation library: moves a target's properties to new values,
// at once (setTo) or animated (to).
package miuix.animation;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.FloatProperty;

public interface IStateStyle {

    IStateStyle setFlags(long flags);

    /** Sets the tag that listeners receive. */
    IStateStyle setup(Object tag);

    IStateStyle addListener(TransitionListener listener);

    IStateStyle setTo(FloatProperty<?> property, float value);

    /** Sets the style's own int value at once; listeners get onUpdate. */
    IStateStyle setTo(int value);

    IStateStyle to(AnimState state, AnimConfig... configs);

    /** Animates the style's own int value; listeners get onUpdate for each frame. */
    IStateStyle to(int value, AnimConfig... configs);

    /** Animates a float property of the target reached through its getter and setter. */
    IStateStyle to(String property, float value, AnimConfig... configs);
}
