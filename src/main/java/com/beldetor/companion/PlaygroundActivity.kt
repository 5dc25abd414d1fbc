/*
 * Shows a full-screen OpenGL ES demo picked by the PLAYGROUND_MODE string extra of the launching
 * intent. The demos are a spinning textured square drawn with fixed-function ES 1, the same square
 * drawn with ES 2 shaders, that square rendered into an offscreen framebuffer and shown in
 * grayscale or magnified, and a grid of four compressed textures with captions. onCreate installs
 * MyGLSurfaceView, whose init picks the context version, title and renderer. Each renderer follows
 * GLSurfaceView's call order: onSurfaceCreated builds buffers, programs and textures,
 * onSurfaceChanged sets the viewport and projection, and onDrawFrame draws every frame. The
 * spinning renderers share one animation clock, lastTime, read through getAngle, and the two
 * framebuffer renderers extend MyRenderer_GL2 to wrap its drawing in a second pass.
 */
package com.beldetor.companion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.opengl.GLES10
import android.opengl.GLES11
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class PlaygroundActivity: AppCompatActivity() {
    companion object {
        /**
         * The constant names must match the intent's PLAYGROUND_MODE string exactly, because
         * MyGLSurfaceView looks them up with valueOf.
         */
        enum class PLAYGROUND_MODE { GL1, GL2, GL2FBO, TEXTURES, ZOOM }

        /**
         * Lives in the companion object, so one start time is shared by every view and renderer in
         * the process; null until it is first set.
         */
        var lastTime: Long? = null

        /**
         * Returns the rotation in degrees from the time since lastTime: 0.01 degrees per
         * millisecond, wrapping every 36000 ms, so one full turn takes 36 seconds.
         */
        fun getAngle(): Float {
            if (lastTime == null) lastTime = System.currentTimeMillis()
            val currentTime = System.currentTimeMillis()

            // The result always lies between 180 and 539.99 degrees, for example 9000 ms after the
            // start gives 180 + 0.01 * 9000 = 270.
            return 180f + 0.01f * ((currentTime - lastTime!!) % 36000)
        }
    }

    /**
     * Chooses the GL context version and the renderer from the intent extras when it is
     * constructed, and sets the activity title to match.
     */
    class MyGLSurfaceView(ctx: AppCompatActivity): GLSurfaceView(ctx) {
        init {
            // Resets the shared clock, so each newly shown view starts its animation at 180
            // degrees.
            lastTime = System.currentTimeMillis()

            val extras = ctx.intent.extras
            // A missing extra falls back to GL1, while a string that names no constant makes
            // valueOf throw IllegalArgumentException.
            val playgroundMode = PLAYGROUND_MODE.valueOf(extras?.getString("PLAYGROUND_MODE") ?: PLAYGROUND_MODE.GL1.name)

            // In every branch setEGLContextClientVersion comes before setRenderer, because
            // GLSurfaceView only accepts the version before a renderer is set.
            when (playgroundMode) {
                PLAYGROUND_MODE.GL1 -> {
                    // OpenGL ES version
                    this.setEGLContextClientVersion(1)
                    ctx.setTitle(R.string.gl1_test)

                    // Create renderer.
                    this.setRenderer(MyRenderer_GL1(ctx))
                }

                PLAYGROUND_MODE.GL2 -> {
                    // OpenGL ES version
                    this.setEGLContextClientVersion(2)
                    ctx.setTitle(R.string.gl2_test)

                    // Create renderer.
                    this.setRenderer(MyRenderer_GL2(ctx))
                }

                PLAYGROUND_MODE.GL2FBO -> {
                    // OpenGL ES version
                    this.setEGLContextClientVersion(2)
                    ctx.setTitle(R.string.gl2fbo_test)

                    // Create renderer.
                    this.setRenderer(MyRenderer_GL2_FBO(ctx))
                }

                PLAYGROUND_MODE.TEXTURES -> {
                    // OpenGL ES version
                    this.setEGLContextClientVersion(2)
                    ctx.setTitle(R.string.tex_test)

                    // Create renderer.
                    this.setRenderer(MyRenderer_Textures(ctx))
                }

                PLAYGROUND_MODE.ZOOM -> {
                    // OpenGL ES version
                    this.setEGLContextClientVersion(2)
                    ctx.setTitle(R.string.msaa_test)

                    // Create renderer.
                    this.setRenderer(MyRenderer_GL2_FBO_Zoomed(ctx))
                }
            }
        }
    }

    /**
     * Treats the action bar's up arrow like the back button and hands every other item to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the up arrow that onOptionsItemSelected handles, and does nothing if the theme has
        // no action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The activity has no layout file; the GL view is its whole content.
        setContentView(MyGLSurfaceView(this))
    }

    /**
     * Draws one textured square with the ES 1 fixed-function pipeline, using client-side arrays
     * and the modelview and projection matrix stacks instead of shaders.
     */
    class MyRenderer_GL1(val ctx: Context): GLSurfaceView.Renderer {
        val COORDS_PER_VERTEX = 3
        val COORDS_PER_TEX = 2
        private var vertexBuffer: FloatBuffer? = null
        private var texBuffer: FloatBuffer? = null
        private var drawListBuffer: ShortBuffer? = null
        /**
         * Four corners of a unit square centred on the origin in the z = 0 plane, in order
         * top-left, bottom-left, bottom-right, top-right.
         */
        var squareCoords = floatArrayOf(
                -0.5f, 0.5f, 0.0f,
                -0.5f, -0.5f, 0.0f,
                0.5f, -0.5f, 0.0f,
                0.5f, 0.5f, 0.0f
        )
        /**
         * Indices that split the square into two triangles, (top-left, bottom-left, bottom-right)
         * and (top-left, bottom-right, top-right).
         */
        private val drawOrder = shortArrayOf(0, 1, 2, 0, 2, 3)
        /**
         * Bytes between consecutive vertices: 3 floats of 4 bytes each gives 12.
         */
        private val vertexStride = COORDS_PER_VERTEX * 4
        private val texStride = COORDS_PER_TEX * 4

        /**
         * Rebuilds the modelview matrix from identity every frame, so the rotation is absolute and
         * does not build up over frames.
         */
        override fun onDrawFrame(gl: GL10?) {
            // Redraw background color
            GLES11.glClear(GLES10.GL_COLOR_BUFFER_BIT or GLES10.GL_DEPTH_BUFFER_BIT)

            val angle = getAngle()

            GLES11.glMatrixMode(GL10.GL_MODELVIEW)
            GLES11.glLoadIdentity()
            // Pushes the square 1.5 units away from the eye so that it lies between the near plane
            // at 1 and the far plane at 9000 set in onSurfaceChanged.
            GLES11.glTranslatef(0f, 0f, -1.5f)
            // Rotates about the z axis by the negated shared angle; the translation is issued
            // first, so the square spins about its own centre.
            GLES11.glRotatef(-angle, 0f, 0f, 1f)

            // Enable the vertex array for rendering.
            GLES11.glEnableClientState(GLES10.GL_VERTEX_ARRAY)
            // Specifies the location and data format of an array of vertex
            // coordinates to use when rendering.
            GLES11.glVertexPointer(COORDS_PER_VERTEX, GLES10.GL_FLOAT, vertexStride, vertexBuffer)
            // Texture coordinates need their own enabled array, otherwise the bound texture would
            // be sampled with a single constant coordinate.
            GLES11.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY)
            GLES11.glTexCoordPointer(COORDS_PER_TEX, GLES10.GL_FLOAT, texStride, texBuffer)

            // Draw the square
            GLES11.glDrawElements(GLES10.GL_TRIANGLES, drawOrder.size, GLES10.GL_UNSIGNED_SHORT, drawListBuffer)

            // Disable the vertices buffer.
            GLES11.glDisableClientState(GLES10.GL_VERTEX_ARRAY)
            GLES11.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY)
        }

        /**
         * Runs after onSurfaceCreated and again on every size change, and rebuilds the projection
         * so the square keeps its shape.
         */
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            // Adjust the viewport based on geometry changes,
            // such as screen rotation
            GLES11.glViewport(0, 0, width, height)

            // Width over height, for example 1080 by 1920 gives 0.5625, so the horizontal frustum
            // extent shrinks to match a portrait screen.
            val ratio: Float = width.toFloat() / height.toFloat()

            GLES11.glMatrixMode(GL10.GL_PROJECTION)
            GLES11.glLoadIdentity()
            // The vertical extent stays -1 to 1 at the near plane, and the horizontal extent is
            // scaled by the ratio.
            GLES11.glFrustumf(-ratio, ratio, -1f, 1f, 1f, 9000f)
        }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // Set the background color to black ( rgba ).
            GLES11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)

            // GL's Java bindings read vertex data from direct buffers in native byte order: 12
            // floats times 4 bytes gives 48 bytes.
            val byteBuffer = ByteBuffer.allocateDirect(squareCoords.size * 4)
            byteBuffer.order(ByteOrder.nativeOrder())
            vertexBuffer = byteBuffer.asFloatBuffer()
            vertexBuffer!!.put(squareCoords)
            // Rewinds the buffer after put, because GL reads from the buffer's current position.
            vertexBuffer!!.position(0)

            // Two texture floats for every three position floats: 12 * 4 * 2 / 3 = 32 bytes, which
            // is room for 8 floats.
            val texBB = ByteBuffer.allocateDirect(squareCoords.size * 4 * COORDS_PER_TEX / COORDS_PER_VERTEX)
            texBB.order(ByteOrder.nativeOrder())
            texBuffer = texBB.asFloatBuffer()
            // Maps each corner's x and y from the range -0.5..0.5 to 0..1, for example the
            // top-left corner (-0.5, 0.5) becomes texture coordinate (0, 1).
            for (i in squareCoords.indices step(3))
                { texBuffer!!.put(0.5f + squareCoords[i]); texBuffer!!.put(0.5f + squareCoords[i + 1]); }
            texBuffer!!.position(0)

            val dlb = ByteBuffer.allocateDirect(drawOrder.size * 2)
            dlb.order(ByteOrder.nativeOrder())
            drawListBuffer = dlb.asShortBuffer()
            drawListBuffer!!.put(drawOrder)
            drawListBuffer!!.position(0)

            // The texture target is enabled once at creation and stays enabled for every frame.
            GLES11.glEnable(GLES10.GL_TEXTURE_2D)
            val intBuffer = IntArray(1)
            GLES11.glGenTextures(1, intBuffer, 0)
            GLES11.glBindTexture(GLES10.GL_TEXTURE_2D, intBuffer[0])
            // Using LINEAR as the minification filter means no mipmaps are needed for the texture
            // to be complete.
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR)
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR)

            // The !! makes a missing drawable resource throw here, before any upload happens.
            val drawable = ResourcesCompat.getDrawable(ctx.resources, R.drawable.texture, null)!!
            GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, drawable.toBitmap(), 0)
        }
    }

    /**
     * Draws the same spinning textured square with ES 2 shaders and Matrix helpers. It is open so
     * that the framebuffer renderers can reuse its setup and its drawing as their first pass.
     */
    open class MyRenderer_GL2(val ctx: Context): GLSurfaceView.Renderer {
        private var vertexBuffer: FloatBuffer? = null
        private var drawListBuffer: ShortBuffer? = null

        /**
         * The texture coordinate comes from the vertex position itself, xy plus 0.5, so the
         * corners at plus or minus 0.5 map to 0..1 and no texture array is needed.
         */
        private val vertexShaderCode =
                "uniform mat4 uMVP;" +
                        "attribute vec4 vPosition;" +
                        "varying vec2 vTex;" +
                        "void main() {" +
                        "  gl_Position = uMVP * vPosition;" +
                        "  vTex = vPosition.xy + 0.5f;" +
                        "}"

        private val fragmentShaderCode =
                "precision mediump float;" +
                        "uniform sampler2D uTex;" +
                        "varying vec2 vTex;" +
                        "void main() {" +
                        "  gl_FragColor = texture2D(uTex, vTex);" +
                        "}"

        /**
         * GL handles stay 0 until onSurfaceCreated creates the program and the texture.
         */
        private var mProgram = 0
        private var mTex = 0

        val COORDS_PER_VERTEX = 3
        var squareCoords = floatArrayOf(
                -0.5f, 0.5f, 0.0f,
                -0.5f, -0.5f, 0.0f,
                0.5f, -0.5f, 0.0f,
                0.5f, 0.5f, 0.0f
        )
        private val drawOrder = shortArrayOf(0, 1, 2, 0, 2, 3)
        private val vertexStride = COORDS_PER_VERTEX * 4
        /**
         * Work arrays of 16 floats in column-major order for the Matrix helpers; the projection is
         * filled in onSurfaceChanged, and the view and combined matrices are rebuilt every frame.
         */
        private val mMVPMatrix = FloatArray(16)
        private val mProjectionMatrix = FloatArray(16)
        private val mViewMatrix = FloatArray(16)
        private val mRotationMatrix = FloatArray(16)

        /**
         * Builds projection times view, then multiplies the rotation on the right so it acts on
         * the model first, and draws the square with the resulting matrix.
         */
        override fun onDrawFrame(gl: GL10?) {
            // Redraw background color
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

            // Places the eye at (0, 0, -1.5) looking at the origin with y up, so the square sits
            // 1.5 units away, inside the frustum's 1..9000 depth range.
            Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, -1.5f, 0f, 0f, 0f, 0f, 1f, 0f)
            Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0)

            // Create a rotation for the square
            val angle = getAngle()
            Matrix.setRotateM(mRotationMatrix, 0, angle, 0f, 0f, 1f)
            // A fresh array each frame receives MVP times rotation, so mMVPMatrix itself stays
            // unrotated.
            val scratch = FloatArray(16)
            Matrix.multiplyMM(scratch, 0, mMVPMatrix, 0, mRotationMatrix, 0)

            GLES20.glUseProgram(mProgram)

            // Rebinds its own texture every frame, since a subclass may bind a different texture
            // between frames.
            GLES20.glBindTexture(GLES11.GL_TEXTURE_2D, mTex)
            // Attribute and uniform locations are looked up by name on each frame rather than
            // stored.
            val vPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition")
            GLES20.glEnableVertexAttribArray(vPositionHandle)
            GLES20.glVertexAttribPointer(vPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer)
            // Points the sampler at texture unit 0, the default active unit on which mTex was
            // bound.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), 0)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVP"), 1, false, scratch, 0)

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.size, GLES20.GL_UNSIGNED_SHORT, drawListBuffer)

            GLES20.glDisableVertexAttribArray(vPositionHandle)
        }

        /**
         * Sets the viewport to the full surface and computes the aspect ratio the same way as the
         * ES 1 renderer, but writes the frustum into mProjectionMatrix for onDrawFrame to use.
         */
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            // Adjust the viewport based on geometry changes,
            // such as screen rotation
            GLES20.glViewport(0, 0, width, height)

            val ratio: Float = width.toFloat() / height.toFloat()

            Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1f, 1f, 1f, 9000f)
        }

        /**
         * Creates everything onDrawFrame needs: the vertex and index buffers, the linked program,
         * and a texture filled from the drawable resource. The framebuffer subclasses call it
         * after their own setup.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // Set the background color to black ( rgba ).
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)

            val bb = ByteBuffer.allocateDirect(squareCoords.size * 4)
            bb.order(ByteOrder.nativeOrder())
            vertexBuffer = bb.asFloatBuffer()
            vertexBuffer!!.put(squareCoords)
            vertexBuffer!!.position(0)

            val dlb = ByteBuffer.allocateDirect(drawOrder.size * 2)
            dlb.order(ByteOrder.nativeOrder())
            drawListBuffer = dlb.asShortBuffer()
            drawListBuffer!!.put(drawOrder)
            drawListBuffer!!.position(0)

            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

            // create empty OpenGL ES Program
            mProgram = GLES20.glCreateProgram().also {
                // add the vertex shader to program
                GLES20.glAttachShader(it, vertexShader)

                // add the fragment shader to program
                GLES20.glAttachShader(it, fragmentShader)

                // creates OpenGL ES program executables
                GLES20.glLinkProgram(it)
            }

            // Generates one texture name, binds it so the parameter and upload calls below act on
            // it, and stores it for onDrawFrame.
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            mTex = textures[0]

            // The default minification filter expects mipmaps, so setting LINEAR lets this
            // single-level texture sample correctly.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

            val drawable = ResourcesCompat.getDrawable(ctx.resources, R.drawable.texture, null)!!
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, drawable.toBitmap(), 0)
        }

        /**
         * Creates a shader object of the given type, attaches the source, compiles it and returns
         * the handle; the subclasses inherit it to build their second-pass programs.
         */
        fun loadShader(type: Int, shaderCode: String): Int {
            // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
            // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
            return GLES20.glCreateShader(type).also { shader ->
                GLES20.glShaderSource(shader, shaderCode)
                GLES20.glCompileShader(shader)
            }
        }
    }

    /**
     * Draws four compressed textures loaded from asset files in a two-by-two grid, each with a
     * caption quad rendered from a bitmap of text below it, all reusing one square mesh and one
     * program.
     */
    open class MyRenderer_Textures(val ctx: Context): GLSurfaceView.Renderer {
        private var vertexBuffer: FloatBuffer? = null
        private var drawListBuffer: ShortBuffer? = null

        private val vertexShaderCode =
                "uniform mat4 uMVP;" +
                        "attribute vec4 vPosition;" +
                        "varying vec2 vTex;" +
                        "void main() {" +
                        "  gl_Position = uMVP * vPosition;" +
                        "  vTex = vPosition.xy + 0.5f;" +
                        "}"

        /**
         * Paints a fragment white wherever its texture coordinate is more than uBorder away from
         * the centre on either axis, otherwise it samples the texture; this gives each picture a
         * thin white frame.
         */
        private val fragmentShaderCode =
                "precision mediump float;" +
                        "uniform sampler2D uTex;" +
                        "uniform float uBorder;" +
                        "varying vec2 vTex;" +
                        "void main() {" +
                        "  if ((abs(vTex.x - 0.5f) > uBorder) || (abs(vTex.y - 0.5f) > uBorder))" +
                        " gl_FragColor = vec4(1.f, 1.f, 1.f, 1.f); else " +
                        "  gl_FragColor = texture2D(uTex, vTex);" +
                        "}"

        private var mProgram = 0
        /**
         * Four image textures and four caption textures created in onSurfaceCreated; index i of
         * each array belongs to the same grid cell.
         */
        private lateinit var mTextures: IntArray
        private lateinit var mTexts: IntArray

        val COORDS_PER_VERTEX = 3
        var squareCoords = floatArrayOf(
                -0.5f, 0.5f, 0.0f,
                -0.5f, -0.5f, 0.0f,
                0.5f, -0.5f, 0.0f,
                0.5f, 0.5f, 0.0f
        )
        private val drawOrder = shortArrayOf(0, 1, 2, 0, 2, 3)
        private val vertexStride = COORDS_PER_VERTEX * 4
        private val mMVPMatrix = FloatArray(16)
        private val mProjectionMatrix = FloatArray(16)
        private val mViewMatrix = FloatArray(16)

        /**
         * Sets up the program and vertex data once, then, for each of the four cells, draws the
         * image quad and then its caption quad, changing only the bound texture, the matrix and
         * uBorder.
         */
        override fun onDrawFrame(gl: GL10?) {
            // Redraw background color
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

            Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, -1.5f, 0f, 0f, 0f, 0f, 1f, 0f)
            Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0)

            GLES20.glUseProgram(mProgram)
            val vPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition")
            GLES20.glEnableVertexAttribArray(vPositionHandle)
            GLES20.glVertexAttribPointer(vPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), 0)
            // Looked up once before the loop because both draws in every cell set it.
            val borderHandle = GLES20.glGetUniformLocation(mProgram, "uBorder")

            for (i in 0..3) {
                GLES20.glBindTexture(GLES11.GL_TEXTURE_2D, mTextures[i])

                val scratch = FloatArray(16)
                // Scaling by 1 copies mMVPMatrix into scratch, so the transforms below do not
                // change the shared matrix.
                Matrix.scaleM(scratch, 0, mMVPMatrix, 0, 1f, 1f, 1f)
                // Turns the grid 180 degrees about z before placing the cells, which swaps the
                // screen sides the offsets below land on.
                Matrix.rotateM(scratch, 0, 180f, 0f, 0f, 1f)

                // Integer index arithmetic places the cells: x is -0.375 for even i and 0.375 for
                // odd i, and y is -0.5 for i of 0 or 1 and 0.5 for i of 2 or 3.
                val x = 0.75f * ((i % 2) - 0.5f)
                val y = ((i / 2) % 2 - 0.5f) * 1f
                Matrix.translateM(scratch, 0, x, y, 0f)
                // Shrinks the unit square to 0.7 so that neighbouring cells, 0.75 apart in x,
                // leave a gap.
                Matrix.scaleM(scratch, 0, 0.7f, 0.7f, 1f)

                val mvpHandle = GLES20.glGetUniformLocation(mProgram, "uMVP")
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, scratch, 0)

                // A border of 0.49 leaves a white frame 0.01 in texture units around each image.
                GLES20.glUniform1f(borderHandle, 0.49f)
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.size, GLES20.GL_UNSIGNED_SHORT, drawListBuffer)

                // Switches to the caption bitmap for the same cell; the vertex setup and program
                // stay the same.
                GLES20.glBindTexture(GLES11.GL_TEXTURE_2D, mTexts[i])

                val textMatrix = FloatArray(16)
                Matrix.scaleM(textMatrix, 0, mMVPMatrix, 0, 1f, 1f, 1f)
                Matrix.rotateM(textMatrix, 0, 180f, 0f, 0f, 1f)

                // Sits 0.45 lower in the grid's own frame than the image centre, so after the 180
                // degree turn it lands on the opposite side of the image.
                Matrix.translateM(textMatrix, 0, x, y - 0.45f, 0f)
                // 0.7 wide by 0.0875 high is an 8:1 quad, the same shape as the 512 by 64 caption
                // bitmap, so the text is not stretched.
                Matrix.scaleM(textMatrix, 0, 0.7f, 0.07f * 1.25f, 1f)

                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, textMatrix, 0)

                // A border of 1 can never be exceeded, because the coordinates stay within 0..1,
                // so the caption quad is drawn with the texture only and no frame.
                GLES20.glUniform1f(borderHandle, 1f)
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.size, GLES20.GL_UNSIGNED_SHORT, drawListBuffer)
            }

            GLES20.glDisableVertexAttribArray(vPositionHandle)
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            // Adjust the viewport based on geometry changes,
            // such as screen rotation
            GLES20.glViewport(0, 0, width, height)

            val ratio: Float = width.toFloat() / height.toFloat()

            Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1f, 1f, 1f, 9000f)
        }

        /**
         * Builds the shared mesh and program, creates eight textures, uploads the four compressed
         * images from assets, and renders the four captions into bitmaps.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // Set the background color to black ( rgba ).
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
            // Blending with source alpha lets the transparent parts of the caption bitmaps show
            // what lies behind them.
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            val bb = ByteBuffer.allocateDirect(squareCoords.size * 4)
            bb.order(ByteOrder.nativeOrder())
            vertexBuffer = bb.asFloatBuffer()
            vertexBuffer!!.put(squareCoords)
            vertexBuffer!!.position(0)

            val dlb = ByteBuffer.allocateDirect(drawOrder.size * 2)
            dlb.order(ByteOrder.nativeOrder())
            drawListBuffer = dlb.asShortBuffer()
            drawListBuffer!!.put(drawOrder)
            drawListBuffer!!.position(0)

            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

            // create empty OpenGL ES Program
            mProgram = GLES20.glCreateProgram().also {
                // add the vertex shader to program
                GLES20.glAttachShader(it, vertexShader)

                // add the fragment shader to program
                GLES20.glAttachShader(it, fragmentShader)

                // creates OpenGL ES program executables
                GLES20.glLinkProgram(it)
            }

            // Two separate batches of four names, for images and captions, both indexed by grid
            // cell.
            val textures = IntArray(4)
            GLES20.glGenTextures(4, textures, 0)
            mTextures = textures
            val texts = IntArray(4)
            GLES20.glGenTextures(4, texts, 0)
            mTexts = texts

            // Both textures of each cell use LINEAR filters, since neither has mipmap levels
            // uploaded.
            for (i in 0..3) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])

                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texts[i])

                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            }

            // These three arrays line up by index: cell i loads fileNames[i], uploads it as
            // compressedFormats[i] and is captioned with textTexts[i].
            val fileNames = arrayOf("texture.etc1.ktx", "texture.atc.ktx", "texture.dxt1.ktx", "texture.pvr.ktx")
            val compressedFormats = arrayOf(GLES11Ext.GL_ETC1_RGB8_OES, GLES11Ext.GL_ATC_RGB_AMD, 33777, 35842)
            val textTexts = arrayOf("ETC1 texture:", "ATC texture:", "DXT1 texture:", "PVRTC texture:")

            for (i in 0..3) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])

                // Skip the 64-byte KTX header, the key/value data and the image size field
                val stream = ctx.assets.open(fileNames[i])
                // Reads the whole asset into memory so that header fields can be read at fixed
                // offsets.
                val data = stream.readBytes()
                val dataBuffer = ByteBuffer.wrap(data)
                // KTX header fields are read here as little-endian 32-bit integers.
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN)

                // Offset 60 is the 12-byte KTX identifier followed by twelve 4-byte fields; the
                // field read there holds the byte length of the key/value data.
                val keyValueSize = dataBuffer.getInt(12 * 4 + 12)
                // Pixel data starts after the 64-byte header, the key/value block and the 4-byte
                // image size field, for example 0 bytes of key/value data gives offset 68.
                val imageDataStart = keyValueSize + 64 + 4
                // Everything from that offset to the end of the file is passed on as the image.
                val imageDataSize = data.size - imageDataStart
                // The compressed upload needs a direct buffer, so the bytes are copied into one
                // and rewound to position 0.
                val imageData = ByteBuffer.allocateDirect(imageDataSize)
                imageData.put(data, imageDataStart, imageDataSize)
                imageData.position(0)

                // Uploads level 0 as a 512 by 512 image in this cell's format into the texture
                // bound above.
                GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, compressedFormats[i], 512, 512, 0, imageDataSize, imageData)
                // The stream is closed only after the upload; an exception thrown before this
                // point leaves it open.
                stream.close()

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texts[i])

                // A 512 by 64 ARGB bitmap, cleared to fully transparent so that only the glyphs
                // are opaque.
                val bmp = Bitmap.createBitmap(512, 64, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                bmp.eraseColor(Color.TRANSPARENT)
                val p = Paint()
                p.textSize = 64f
                p.isAntiAlias = true
                p.setARGB(255, 255, 255, 255)
                p.textAlign = Paint.Align.LEFT
                // Draws the text left-aligned at x 0, with its baseline at y 60 of the 64-pixel
                // height, in opaque white.
                canvas.drawText(textTexts[i], 0f, 60f, p)

                // Uploads the bitmap to the caption texture bound for this cell.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
            }

            // Leaves the first image texture bound when setup finishes.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        }

        fun loadShader(type: Int, shaderCode: String): Int {
            // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
            // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
            return GLES20.glCreateShader(type).also { shader ->
                GLES20.glShaderSource(shader, shaderCode)
                GLES20.glCompileShader(shader)
            }
        }
    }

    /**
     * Renders the MyRenderer_GL2 scene into an offscreen texture, then draws a full-screen quad
     * that shows only a quarter-size window of that texture, which magnifies it four times.
     */
    class MyRenderer_GL2_FBO_Zoomed(ctx: Context): MyRenderer_GL2(ctx) {

        /**
         * Maps the full-screen quad's positions to texture coordinates uv/4 + (0.375, 0.25):
         * corner (-1, -1) gives (0.375, 0.25) and (1, 1) gives (0.625, 0.5). These shader strings
         * are private to this class, so the inherited program keeps the base shaders.
         */
        private val vertexShaderCode =
                "attribute vec4 vPosition;" +
                        "varying vec2 vTex;" +
                        "void main() {" +
                        "  gl_Position = vPosition;" +
                        "  vTex = ((vPosition.xy + 1.f) / 2.f) / 4.f + vec2(0.5f - 0.5f / 4.f, 0.25f);" +
                        "}"

        private val fragmentShaderCode =
                "precision mediump float;" +
                        "uniform sampler2D uTex;" +
                        "varying vec2 vTex;" +
                        "void main() {" +
                        "  gl_FragColor = texture2D(uTex, vTex);" +
                        "}"

        /**
         * Handles for the second-pass program, the texture the first pass renders into, and the
         * framebuffer holding that texture.
         */
        private var mFboProgram = 0
        private var mFboTex = 0
        private var mFbo = 0

        val FBO_COORDS_PER_VERTEX = 2
        /**
         * Corners of a quad that covers the whole clip space, given only as x and y; the shader
         * receives z 0 and w 1 for the missing components.
         */
        var fboSquareCoords = floatArrayOf(
                -1.0f, 1.0f,
                -1.0f, -1.0f,
                1.0f, -1.0f,
                1.0f, 1.0f
        )
        private var fboVertexBuffer: FloatBuffer? = null
        private val fboDrawOrder = shortArrayOf(0, 1, 2, 0, 2, 3)
        private var fboDrawListBuffer: ShortBuffer? = null
        private val fboVertexStride = FBO_COORDS_PER_VERTEX * 4

        /**
         * Creates the framebuffer and its colour texture and builds the second-pass program and
         * buffers, then calls the base setup last, which leaves the base texture bound.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            val fbos = IntArray(1)
            GLES20.glGenFramebuffers(1, fbos, 0)
            mFbo = fbos[0]

            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            mFboTex = textures[0]

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTex)
            // A null data pointer only reserves storage; onSurfaceChanged replaces this 640 by 480
            // image with one the size of the surface.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 640, 480, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFboTex, 0)
            // Unbinds so that the base setup and every later draw go to the default framebuffer
            // unless the framebuffer is bound again.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

            // create empty OpenGL ES Program
            mFboProgram = GLES20.glCreateProgram().also {
                // add the vertex shader to program
                GLES20.glAttachShader(it, vertexShader)

                // add the fragment shader to program
                GLES20.glAttachShader(it, fragmentShader)

                // creates OpenGL ES program executables
                GLES20.glLinkProgram(it)
            }

            // (number of coordinate values * 4 bytes per float)
            val bb = ByteBuffer.allocateDirect(fboSquareCoords.size * 4)
            bb.order(ByteOrder.nativeOrder())
            fboVertexBuffer = bb.asFloatBuffer()
            fboVertexBuffer!!.put(fboSquareCoords)
            fboVertexBuffer!!.position(0)

            // initialize byte buffers for the fbo draw list
            // (# of coordinate values * 2 bytes per short)
            val dlb = ByteBuffer.allocateDirect(fboDrawOrder.size * 2)
            dlb.order(ByteOrder.nativeOrder())
            fboDrawListBuffer = dlb.asShortBuffer()
            fboDrawListBuffer!!.put(fboDrawOrder)
            fboDrawListBuffer!!.position(0)

            super.onSurfaceCreated(gl, config)
        }

        /**
         * Lets the base set the viewport and projection first, then resizes the offscreen texture
         * to the surface so both passes use the same viewport at matching resolution.
         */
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            super.onSurfaceChanged(gl, width, height)

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTex)
            // Reallocating the image replaces the texture's storage, so it is attached to the
            // framebuffer again on the next line.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFboTex, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }

        /**
         * The first pass runs the base drawing, clear included, into the framebuffer; the second
         * pass draws to the screen a full-screen quad sampling the result, with no depth test or
         * blending enabled in this renderer.
         */
        override fun onDrawFrame(gl: GL10?) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo)
            super.onDrawFrame(gl)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

            // Add program to OpenGL ES environment
            GLES20.glUseProgram(mFboProgram)
            // Binds the texture the first pass just wrote; it must not still be attached for
            // writing while it is drawn from, which holds because the default framebuffer is bound
            // now.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTex)

            // get handle to vertex shader's vPosition member
            val fboPositionHandle = GLES20.glGetAttribLocation(mFboProgram, "vPosition")

            // Enable a handle to the square vertices
            GLES20.glEnableVertexAttribArray(fboPositionHandle)

            // Prepare the square coordinate data
            GLES20.glVertexAttribPointer(
                    fboPositionHandle,
                    FBO_COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT,
                    false,
                    fboVertexStride,
                    fboVertexBuffer
            )

            // get texture handle
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mFboProgram, "uTex"), 0)

            // Draw the square
            GLES20.glDrawElements(
                    GLES20.GL_TRIANGLES, fboDrawOrder.size,
                    GLES20.GL_UNSIGNED_SHORT, fboDrawListBuffer
            )
        }
    }

    /**
     * Renders the MyRenderer_GL2 scene into an offscreen texture, then draws it over the whole
     * screen converted to grayscale.
     */
    class MyRenderer_GL2_FBO(ctx: Context): MyRenderer_GL2(ctx) {

        /**
         * Maps clip-space corners -1..1 straight to texture coordinates 0..1, so the whole texture
         * fills the screen unscaled.
         */
        private val vertexShaderCode =
                "attribute vec4 vPosition;" +
                        "varying vec2 vTex;" +
                        "void main() {" +
                        "  gl_Position = vPosition;" +
                        "  vTex = (vPosition.xy + 1.f) / 2.f;" +
                        "}"

        /**
         * Replaces each pixel with its luma, and outputs alpha 1 so the result is fully opaque.
         */
        private val fragmentShaderCode =
                "precision mediump float;" +
                        "uniform sampler2D uTex;" +
                        "varying vec2 vTex;" +
                        "void main() {" +
                        "  vec4 color = texture2D(uTex, vTex);\n" +
                        "  float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                        "  gl_FragColor = vec4(vec3(gray), 1.0);" +
                        "}"

        private var mFboProgram = 0
        private var mFboTex = 0
        private var mFbo = 0

        val FBO_COORDS_PER_VERTEX = 2
        var fboSquareCoords = floatArrayOf(
                -1.0f, 1.0f,
                -1.0f, -1.0f,
                1.0f, -1.0f,
                1.0f, 1.0f
        )
        private var fboVertexBuffer: FloatBuffer? = null
        private val fboDrawOrder = shortArrayOf(0, 1, 2, 0, 2, 3)
        private var fboDrawListBuffer: ShortBuffer? = null
        private val fboVertexStride = FBO_COORDS_PER_VERTEX * 4

        /**
         * Same order as the zoomed renderer: the framebuffer, its texture, the program and the
         * buffers come first, and the base setup is called last.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            val fbos = IntArray(1)
            GLES20.glGenFramebuffers(1, fbos, 0)
            mFbo = fbos[0]

            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            mFboTex = textures[0]

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTex)
            // This initial 640 by 480 storage is replaced at surface size in onSurfaceChanged
            // before the first frame is drawn.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 640, 480, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFboTex, 0)
            // Unbinds so the base setup and later draws target the screen unless the framebuffer
            // is bound again.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

            // create empty OpenGL ES Program
            mFboProgram = GLES20.glCreateProgram().also {
                // add the vertex shader to program
                GLES20.glAttachShader(it, vertexShader)

                // add the fragment shader to program
                GLES20.glAttachShader(it, fragmentShader)

                // creates OpenGL ES program executables
                GLES20.glLinkProgram(it)
            }

            // (number of coordinate values * 4 bytes per float)
            val bb = ByteBuffer.allocateDirect(fboSquareCoords.size * 4)
            bb.order(ByteOrder.nativeOrder())
            fboVertexBuffer = bb.asFloatBuffer()
            fboVertexBuffer!!.put(fboSquareCoords)
            fboVertexBuffer!!.position(0)

            // initialize byte buffers for the fbo draw list
            // (# of coordinate values * 2 bytes per short)
            val dlb = ByteBuffer.allocateDirect(fboDrawOrder.size * 2)
            dlb.order(ByteOrder.nativeOrder())
            fboDrawListBuffer = dlb.asShortBuffer()
            fboDrawListBuffer!!.put(fboDrawOrder)
            fboDrawListBuffer!!.position(0)

            // The base setup runs after this class's own, and binds its drawable texture at the
            // end.
            super.onSurfaceCreated(gl, config)
        }

        /**
         * Calls the base first for the viewport and projection, then resizes and reattaches the
         * offscreen texture to match the surface.
         */
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            super.onSurfaceChanged(gl, width, height)

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTex)
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFboTex, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }

        /**
         * First draws the base scene into the framebuffer, then draws the grayscale full-screen
         * quad from its texture to the screen.
         */
        override fun onDrawFrame(gl: GL10?) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo)
            super.onDrawFrame(gl)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

            // Add program to OpenGL ES environment
            GLES20.glUseProgram(mFboProgram)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTex)

            // get handle to vertex shader's vPosition member
            val fboPositionHandle = GLES20.glGetAttribLocation(mFboProgram, "vPosition")

            // Enable a handle to the square vertices
            GLES20.glEnableVertexAttribArray(fboPositionHandle)

            // Prepare the square coordinate data
            GLES20.glVertexAttribPointer(
                    fboPositionHandle,
                    FBO_COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT,
                    false,
                    fboVertexStride,
                    fboVertexBuffer
            )

            // get texture handle
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mFboProgram, "uTex"), 0)

            // Draw the square
            GLES20.glDrawElements(
                    GLES20.GL_TRIANGLES, fboDrawOrder.size,
                    GLES20.GL_UNSIGNED_SHORT, fboDrawListBuffer
            )
        }
    }
}
