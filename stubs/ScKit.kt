// Stand-in for the string-protection runtime's class that the views import under this name: it
// hands on to the StringDecryptor stand-in.
package u2bcu2bdu2bdu2c8u2ceu640.u2c6ufe76u2cfu5d9ufe76u2d1.u1427u640u1427u674u1d35u2c8.u2beu1d54u2bbu2bcu2ceu2ce.uff9eu2cfu2bdu1d54u2bbu1d54.u2ceu1d35u1d54u2ceu1d35u2c6

import stringkit.protect.runtime.core.cipher.support.StringDecryptor

object u640u640u2bcuff9eufe73u640 {
    fun ᵎˎˆʽᐧˉᐧⁱˎﹶˑˋʿיᵔʻʿʽᐧ(data: String, key: String): String = StringDecryptor.decrypt(data, key)
}
