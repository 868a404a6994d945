package app.util;

/**
 * In-place transforms of a planar frame (a full-size Y plane, then two quarter-size chroma
 * planes). An external camera's frame is turned by 180 degrees; mirroring flips it left to right.
 */
public class ImageTransform {

    public static void transform(byte[] data, int width, int height, boolean external, boolean mirror) {
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int ySize = width * height;
        int chromaSize = chromaWidth * chromaHeight;
        if (data == null || data.length < ySize + 2 * chromaSize) {
            return;
        }
        transformPlane(data, 0, width, height, external, mirror);
        transformPlane(data, ySize, chromaWidth, chromaHeight, external, mirror);
        transformPlane(data, ySize + chromaSize, chromaWidth, chromaHeight, external, mirror);
    }

    /**
     * Turning by 180 degrees reverses the plane; mirroring then reverses each row again, so both
     * together flip the plane top to bottom.
     */
    private static void transformPlane(byte[] data, int offset, int width, int height, boolean turn, boolean mirror) {
        if (turn) {
            reverse(data, offset, offset + width * height - 1);
        }
        if (mirror) {
            for (int row = 0; row < height; row++) {
                int start = offset + row * width;
                reverse(data, start, start + width - 1);
            }
        }
    }

    private static void reverse(byte[] data, int from, int to) {
        while (from < to) {
            byte b = data[from];
            data[from++] = data[to];
            data[to--] = b;
        }
    }
}
