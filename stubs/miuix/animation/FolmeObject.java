// Stand-in for the vendor's miuix animation library: an object that keeps its own animator.
package miuix.animation;

public interface FolmeObject {

    Folme.ObjectFolmeImpl folme();

    void setFolmeImpl(Folme.ObjectFolmeImpl folmeImpl);
}
