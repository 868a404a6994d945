/*
 * Empty class; Camera2Controller throws on any non-null instance.
 */
package app.camera;

public class FrameFilter {
}
