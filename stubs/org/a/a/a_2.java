// Stand-in for the outside crypto library's key pair under its shortened name, as Cryto calls it;
// it hands on to Bouncy Castle's AsymmetricCipherKeyPair.
package org.a.a;

import org.a.a.b.e;
import org.a.a.b.f;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

public class a_2 {
    private final AsymmetricCipherKeyPair pair;

    public a_2(AsymmetricCipherKeyPair pair) {
        this.pair = pair;
    }

    /** The public key parameters. */
    public Object a() {
        return new f((ECPublicKeyParameters) pair.getPublic());
    }

    /** The private key parameters. */
    public Object b() {
        return new e((ECPrivateKeyParameters) pair.getPrivate());
    }
}
