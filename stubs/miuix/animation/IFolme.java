// Stand-in for the vendor's miuix animation library: the animation styles of one view.
package miuix.animation;

public interface IFolme {

    IStateStyle state();

    ITouchStyle touch();

    IHoverStyle hover();
}
