package mojo;

/**
 * A 4x4 matrix in 16.16 acting on column vectors. a..f are its 2D part: x' = a*x + b*y + c and
 * y' = d*x + e*y + f. The 2D setters change only those six; the 3D calls use all sixteen. A
 * "local" call acts on the vertices first (M = M*X), a "world" call last (M = X*M).
 */
public final class Matrix {

  // Right-hand factor of the local and world calls; matrices are used on the GL thread only.
  private static final Matrix factor = new Matrix();
  private static final int[] leftValues = new int[16];
  private static final int[] rightValues = new int[16];
  private static final int[] product = new int[16];

  public int a, b, c, d, e, f;
  // The rest, named by row and column: rows 0 and 1 are (a, b, m02, c) and (d, e, m12, f).
  private int m02, m12, m20, m21, m22, m23, m30, m31, m32, m33;

  public Matrix() {
    identity();
  }

  public void identity() {
    a = e = m22 = m33 = 65536;
    b = c = d = f = m02 = m12 = m20 = m21 = m23 = m30 = m31 = m32 = 0;
  }

  public void setIdentity() {
    identity();
  }

  public void set(Matrix m) {
    setValues(m.toArray(product));
  }

  public void setScale(int scale) {
    setScale(scale, scale);
  }

  public void setScale(int scaleX, int scaleY) {
    a = scaleX;
    b = 0;
    d = 0;
    e = scaleY;
  }

  /**
   * The angle is in 16.16 radians; a positive angle turns clockwise on the y-down screen.
   */
  public void setRotation(int angle) {
    setRotationScale(angle, 65536);
  }

  public void setRotationScale(int angle, int scale) {
    int cos = FixedMath.mul(FixedMath.cos(angle), scale);
    int sin = FixedMath.mul(FixedMath.sin(angle), scale);
    a = cos;
    b = -sin;
    d = sin;
    e = cos;
  }

  public void setTranslation(int x, int y) {
    c = x;
    f = y;
  }

  public void moveTo(int x, int y) {
    setTranslation(x, y);
  }

  /**
   * Scales and brings the pivot (pivotX, pivotY) to the origin.
   */
  public void setTransform(int pivotX, int pivotY, int scaleX, int scaleY) {
    setScale(scaleX, scaleY);
    c = -FixedMath.mul(scaleX, pivotX);
    f = -FixedMath.mul(scaleY, pivotY);
  }

  public void translate(int x, int y) {
    translate(x, y, 0);
  }

  /**
   * World translation.
   */
  public void translate(int x, int y, int z) {
    factor.identity();
    factor.c = x;
    factor.f = y;
    factor.m23 = z;
    multiply(factor, this);
  }

  /**
   * Local translation.
   */
  public void preTranslate(int x, int y, int z) {
    factor.identity();
    factor.c = x;
    factor.f = y;
    factor.m23 = z;
    multiply(this, factor);
  }

  /**
   * Local rotation about the vertical (Y) axis, in 16.16 radians.
   */
  public void rotate(int angle) {
    int cos = FixedMath.cos(angle);
    int sin = FixedMath.sin(angle);
    factor.identity();
    factor.a = cos;
    factor.m02 = sin;
    factor.m20 = -sin;
    factor.m22 = cos;
    multiply(this, factor);
  }

  /**
   * Local scale.
   */
  public void scale(int scaleX, int scaleY, int scaleZ) {
    factor.identity();
    factor.a = scaleX;
    factor.e = scaleY;
    factor.m22 = scaleZ;
    multiply(this, factor);
  }

  public void preScale(int scaleX, int scaleY, int scaleZ) {
    scale(scaleX, scaleY, scaleZ);
  }

  /**
   * Replaces this with the glOrtho matrix.
   */
  public void ortho(int left, int right, int bottom, int top, int near, int far) {
    identity();
    a = FixedMath.div(131072, right - left);
    e = FixedMath.div(131072, top - bottom);
    m22 = -FixedMath.div(131072, far - near);
    c = -FixedMath.div(right + left, right - left);
    f = -FixedMath.div(top + bottom, top - bottom);
    m23 = -FixedMath.div(far + near, far - near);
  }

  /**
   * Replaces this with glFrustum(-right, right, -top, top, near, far).
   */
  public void perspective(int right, int top, int near, int far) {
    identity();
    a = FixedMath.div(near, right);
    e = FixedMath.div(near, top);
    m22 = -FixedMath.div(far + near, far - near);
    // 2*far*near/(far-near) in 16.16; the product alone overflows an int.
    m23 = (int) (-2L * far * near / (far - near));
    m32 = -65536;
    m33 = 0;
  }

  /**
   * this = left * right. Either may be this matrix.
   */
  public void multiply(Matrix left, Matrix right) {
    left.toArray(leftValues);
    right.toArray(rightValues);
    for(int column = 0; column < 4; column++) {
      for(int row = 0; row < 4; row++) {
        long sum = 0;
        for(int k = 0; k < 4; k++) sum += (long) leftValues[k * 4 + row] * rightValues[column * 4 + k];
        product[column * 4 + row] = (int) (sum >> 16);
      }
    }
    setValues(product);
  }

  /**
   * Column-major, as glLoadMatrixx takes it.
   */
  int[] toArray(int[] values) {
    values[0] = a;
    values[1] = d;
    values[2] = m20;
    values[3] = m30;
    values[4] = b;
    values[5] = e;
    values[6] = m21;
    values[7] = m31;
    values[8] = m02;
    values[9] = m12;
    values[10] = m22;
    values[11] = m32;
    values[12] = c;
    values[13] = f;
    values[14] = m23;
    values[15] = m33;
    return values;
  }

  private void setValues(int[] values) {
    a = values[0];
    d = values[1];
    m20 = values[2];
    m30 = values[3];
    b = values[4];
    e = values[5];
    m21 = values[6];
    m31 = values[7];
    m02 = values[8];
    m12 = values[9];
    m22 = values[10];
    m32 = values[11];
    c = values[12];
    f = values[13];
    m23 = values[14];
    m33 = values[15];
  }
}
