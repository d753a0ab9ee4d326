/*
 * Exercises ModelMatrix, whose 16 floats are laid out with the translation in indices 12 to 14.
 * The tests cover its string round trip, parsing that stops partway, translation along the
 * matrix's own axes, 90-degree rotations, inversion, and the tolerance used by equals and
 * isNormalize.
 */
package invision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelMatrixTest {

    @Test
    public void asStringReadsBackWithFromString() {
        ModelMatrix m = new ModelMatrix().rotateX(30).transation(1, 2, 3);
        assertTrue(m.equals(ModelMatrix.fromString(m.asString())));
    }

    @Test
    public void fromStringKeepsTheValuesReadBeforeAnError() {
        // The "2|x" case is identity except element 0. Fields are split on "|", the 2 is kept, "x"
        // stops parsing, and the remaining elements stay as in a new matrix.
        float[] expected = new ModelMatrix().getData().clone();
        expected[0] = 2;
        assertArrayEquals(expected, ModelMatrix.fromString("2|x").getData(), 0f);
    }

    @Test
    public void transationMovesAlongTheMatrixAxes() {
        // Trace: the diagonal is 2 and the last column is all 1. transation(1, 2, 3) gives 1+2·1 =
        // 3, 1+2·2 = 5 and 1+2·3 = 7. The move is scaled by the existing axes rather than added as
        // is.
        ModelMatrix scaled = new ModelMatrix(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 1, 1, 1, 1);
        assertArrayEquals(new float[] {2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 3, 5, 7, 1},
                scaled.transation(1, 2, 3).getData(), 0f);
    }

    @Test
    public void rotationsByNinetyDegrees() {
        // The 1e-6 tolerance is needed because the float cosine of 90 degrees is not exactly zero.
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1},
                new ModelMatrix().rotateX(90).getData(), 1e-6f);
        assertArrayEquals(new float[] {0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1},
                new ModelMatrix().rotateY(90).getData(), 1e-6f);
    }

    @Test
    public void invertThenMultiplyGivesIdentity() {
        ModelMatrix m = new ModelMatrix().rotateY(30).transation(1, 2, 3);
        assertFalse(m.isNormalize());
        assertTrue(m.multiply(m.invert()).isNormalize());
    }

    @Test
    public void equalsWithinItsTolerance() {
        ModelMatrix close = new ModelMatrix();
        // With 5e-7 the matrix still counts as identity, but 2e-6 does not. This places
        // isNormalize's tolerance between those two values.
        close.getData()[12] = 5e-7f;
        ModelMatrix far = new ModelMatrix();
        far.getData()[12] = 2e-6f;
        assertTrue(close.isNormalize());
        assertFalse(far.isNormalize());
    }
}
