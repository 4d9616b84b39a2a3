/*
 * Fills the frame with a repeating texture that scrolls. init loads the texture and uploads one
 * full-screen quad, step advances a wrapped offset each frame, and onActivate draws the quad with
 * that offset. init must run before setFade, which reads the texture height.
 */
package game;

import mojo.FixedMath;
import mojo.Geometry;
import mojo.GlContext;
import mojo.Platform;
import mojo.Texture;
import mojo.VertexBuffer;
import mojo.VertexFormat;
import mojo.util.Resources;

public final class ScrollingBackground extends Entity
{
    private Texture texture;
    private VertexBuffer vertexBuffer;
    /**
     * Last value given to setFade and returned by getFade; it also sets the scroll speed.
     */
    private int fade;
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;

    public final void setFade(int value)
    {
        this.fade = value;
        // Speed in 16.16 texture units per frame, so the texture moves value pixels per frame;
        // value 2 with a 256-pixel-high texture gives 512.
        this.scrollSpeed = (value << 16) / this.texture.getHeight();
    }

    public final void init()
    {
        Texture tex = Platform.loadTexture(Resources.getName(24)).getTexture();
        // 10497 = GL_REPEAT
        tex.setWrapS(10497);
        tex.setWrapT(10497);
        this.texture = tex;
        this.fade = 1;
        // Default of one pixel per frame.
        this.scrollSpeed = 65536 / this.texture.getHeight();

        int frameWidth = Platform.getFrameWidth();
        int frameHeight = Platform.getFrameHeight();

        // four vertices of (x, y, u, v)
        int[] vertices = new int[16];
        Geometry.writeQuad(vertices, 0, 4, 0, 0, frameWidth << 16, frameHeight << 16);

        int texWidth = this.texture.getWidth();
        // Texture coordinates span frame size over texture size, so each texel covers one pixel
        // and the repeat wrap tiles the rest of the screen.
        Geometry.writeQuad(vertices, 2, 4, 0, FixedMath.div(frameHeight, this.texture.getHeight()), FixedMath.div(frameWidth, texWidth), 0);

        GlContext gl = Platform.getGlContext();
        // 35044 = GL_STATIC_DRAW
        this.vertexBuffer = gl.createVertexBuffer(vertices.length * 4, 35044);
        VertexBuffer buf = this.vertexBuffer;
        buf.upload(vertices, 0, 0, 16);
    }

    @Override
    public final void onActivate()
    {
        GlContext gl = Platform.getGlContext();
        gl.begin();
        gl.bindVertices(this.vertexBuffer, 0, VertexFormat.POSITION_UV);
        gl.setColor(-1);
        gl.bindTexture(0, this.texture);
        // The texture is offset by scrollX while drawing, and the offset is reset afterwards.
        GlContext.translateTexture(0, 0, this.scrollX);
        // 5 = GL_TRIANGLE_STRIP
        gl.drawArrays(5, 0, 4);
        GlContext.resetTexture(0);
    }

    @Override
    public final void step()
    {
        // Offsets wrap at 1.0, one full texture, which stays seamless because the texture repeats.
        this.scrollX = (this.scrollX + this.scrollSpeed) % 65536;
        this.scrollY = (this.scrollY + (this.scrollSpeed / 2)) % 65536;
    }

    public final int getFade()
    {
        return this.fade;
    }
}
