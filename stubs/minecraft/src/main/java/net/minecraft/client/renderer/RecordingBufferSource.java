// Stand-in for the host's render buffers (Minecraft 1.20.1): nothing is drawn; each render type's vertices
// are recorded so what a renderer drew can be read.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RecordingBufferSource implements MultiBufferSource {
    private final Map<RenderType, Recorder> buffers = new LinkedHashMap<>();

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        // Each render type keeps one recorder for the life of this source, and its vertices pile
        // up until read; the game's buffer source instead draws and clears a batch.
        return buffers.computeIfAbsent(type, ignored -> new Recorder());
    }

    public Map<RenderType, List<Vertex>> vertices() {
        Map<RenderType, List<Vertex>> all = new LinkedHashMap<>();
        buffers.forEach((type, recorder) -> all.put(type, List.copyOf(recorder.ended)));
        return all;
    }

    /** One line per render type: its texture, the vertex count and the box of the vertex positions. */
    public List<String> summary() {
        List<String> lines = new ArrayList<>();
        vertices().forEach((type, vertices) -> lines.add(type + ": " + vertices.size() + " vertices, " + bounds(vertices)));
        return lines;
    }

    public static float[] box(List<Vertex> vertices) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Vertex vertex : vertices) {
            box[0] = Math.min(box[0], vertex.x);
            box[1] = Math.min(box[1], vertex.y);
            box[2] = Math.min(box[2], vertex.z);
            box[3] = Math.max(box[3], vertex.x);
            box[4] = Math.max(box[4], vertex.y);
            box[5] = Math.max(box[5], vertex.z);
        }
        return box;
    }

    private static String bounds(List<Vertex> vertices) {
        float[] box = box(vertices);
        return String.format(Locale.ROOT, "box (%.2f, %.2f, %.2f) to (%.2f, %.2f, %.2f)", box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /** A vertex as written: position, colour, texture coordinates, overlay, light and normal. */
    public static final class Vertex {
        public float x;
        public float y;
        public float z;
        public int red;
        public int green;
        public int blue;
        public int alpha;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;
    }

    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> ended = new ArrayList<>();
        private Vertex current = new Vertex();

        @Override
        public VertexConsumer vertex(double x, double y, double z) {
            current.x = (float) x;
            current.y = (float) y;
            current.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            current.red = red;
            current.green = green;
            current.blue = blue;
            current.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            current.u = u;
            current.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_86008_(int overlay) {
            current.overlay = overlay;
            return this;
        }

        @Override
        public VertexConsumer m_85969_(int light) {
            current.light = light;
            return this;
        }

        @Override
        public VertexConsumer normal(float x, float y, float z) {
            current.normalX = x;
            current.normalY = y;
            current.normalZ = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // An element that was never written stays 0 here, whereas the game's buffer builder
            // throws when a vertex is ended before all of its elements are filled.
            ended.add(current);
            current = new Vertex();
        }
    }
}
