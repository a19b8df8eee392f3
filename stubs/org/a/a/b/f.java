// Stand-in for the outside crypto library's EC public key parameters under their shortened name,
// as Cryto calls them; it hands on to Bouncy Castle.
package org.a.a.b;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class f {
    private final ECPublicKeyParameters params;

    public f(ECPublicKeyParameters params) {
        this.params = params;
    }

    /** The public point Q. */
    public Point a() {
        return new Point(params.getQ().normalize());
    }

    public static class Point {
        private final ECPoint point;

        Point(ECPoint point) {
            this.point = point;
        }

        /** The x coordinate. */
        public Element e() {
            return new Element(point.getAffineXCoord());
        }

        /** The y coordinate. */
        public Element f() {
            return new Element(point.getAffineYCoord());
        }
    }

    public static class Element {
        private final ECFieldElement element;

        Element(ECFieldElement element) {
            this.element = element;
        }

        /** The coordinate as bytes, big-endian, the field's length. */
        public byte[] h() {
            return element.getEncoded();
        }
    }
}
