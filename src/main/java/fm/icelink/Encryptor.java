/*
 * Protects outgoing RTP and RTCP and unprotects incoming packets for one stream. The constructor
 * derives one Context from each master key and salt: _local for everything sent and _remote for
 * everything received. Each Context is locked on its own, so sending and receiving do not wait on
 * each other. The mode decides whether AES counter mode runs and how long the RTP tag is; every
 * mode except Null authenticates. decryptRTP is tried first and returns null when the buffer holds
 * RTCP.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP and SRTCP (RFC 3711): AES counter mode or the NULL cipher, HMAC-SHA1 tags. Packets are
 * protected with the local master key and salt and unprotected with the remote ones. Null mode
 * passes plain RTP and RTCP through. No replay protection.
 */
class Encryptor
{
    // SRTCP always carries an 80-bit tag, also for the 32-bit suites (RFC 3711 §5.2, RFC 5764 §4.1.2).
    private static final int RTCP_TAG_LENGTH = 10;

    private EncryptionMode _encryptionMode;
    private boolean _encrypt;
    private int _rtpTagLength;
    private Context _local;
    private Context _remote;

    public Encryptor(EncryptionMode mode, byte[] localKey, byte[] localSalt, byte[] remoteKey, byte[] remoteSalt) throws Exception
    {
        _encryptionMode = mode;
        // Default means AES with a 10-byte RTP tag, and Aes128Weak AES with a 4-byte tag.
        // NullStrong means no cipher with a 10-byte tag, and NullWeak no cipher with a 4-byte tag.
        _encrypt = mode == EncryptionMode.Default || mode == EncryptionMode.Aes128Weak;
        _rtpTagLength = (mode == EncryptionMode.Default || mode == EncryptionMode.NullStrong) ? 10 : 4;
        // In Null mode no contexts are created, and every method returns before it would touch
        // them.
        if (mode != EncryptionMode.Null)
        {
            _local = new Context(localKey, localSalt);
            _remote = new Context(remoteKey, remoteSalt);
        }
    }

    public EncryptionMode getEncryptionMode()
    {
        return _encryptionMode;
    }

    public byte[] encryptRTP(RTPPacket packet) throws Exception
    {
        byte[] data = packet.getBytes();
        if (_encryptionMode == EncryptionMode.Null)
        {
            return data;
        }
        synchronized (_local)
        {
            int sequenceNumber = packet.getSequenceNumber();
            // The ROC is estimated against this side's own last sequence number, so a sequence
            // number that wraps from 65535 to 0 raises it by one.
            long roc = _local.estimate(sequenceNumber);
            _local.update(sequenceNumber, roc);
            if (_encrypt)
            {
                // The SRTP index is ROC * 65536 + sequence number; ROC 1 with sequence 5 gives
                // 65541. Encryption starts after the 12-byte fixed header.
                transform(_local._rtpKey, _local._rtpSalt, packet.getSynchronizationSource(), (roc << 16) | sequenceNumber, data, 12, data.length - 12);
            }
            byte[] result = Arrays.copyOf(data, data.length + _rtpTagLength);
            // The tag is the HMAC over the protected packet plus the ROC, cut to 10 or 4 bytes and
            // appended to the packet.
            System.arraycopy(sign(_local._rtpAuthKey, data, data.length, roc), 0, result, data.length, _rtpTagLength);
            return result;
        }
    }

    /** Returns null for RTCP (second byte 192..223), so the caller tries decryptRTCP. */
    public RTPPacket decryptRTP(byte[] buffer) throws Exception
    {
        // A second byte of 192 to 223 is an RTCP packet type rather than an RTP marker and payload
        // type; that range lets one port carry both.
        int packetType = buffer[1] & 0xFF;
        if (packetType >= 192 && packetType <= 223)
        {
            return null;
        }
        if (_encryptionMode == EncryptionMode.Null)
        {
            return RTPPacket.parseBytes(buffer);
        }
        synchronized (_remote)
        {
            // If the buffer is shorter than the tag, length goes negative and verify throws.
            int length = buffer.length - _rtpTagLength;
            int sequenceNumber = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
            long roc = _remote.estimate(sequenceNumber);
            // The tag is checked before update, so a packet that fails authentication moves
            // neither the ROC nor the last sequence number.
            verify(sign(_remote._rtpAuthKey, buffer, length, roc), buffer, length, _rtpTagLength);
            _remote.update(sequenceNumber, roc);
            byte[] data = Arrays.copyOf(buffer, length);
            if (_encrypt)
            {
                // The header length is read from the packet itself, so CSRCs and extensions stay
                // in the clear. readInt(data, 8) takes the SSRC from bytes 8 to 11.
                int headerLength = RTPPacket.getHeaderLength(data);
                transform(_remote._rtpKey, _remote._rtpSalt, readInt(data, 8), (roc << 16) | sequenceNumber, data, headerLength, length - headerLength);
            }
            return RTPPacket.parseBytes(data);
        }
    }

    public byte[] encryptRTCP(RTCPPacket[] packets) throws Exception
    {
        byte[] data = RTCPPacket.getBytes(packets);
        if (_encryptionMode == EncryptionMode.Null)
        {
            return data;
        }
        synchronized (_local)
        {
            long index = _local._rtcpIndex;
            // The SRTCP index wraps at 2^31, because the top bit of the 32-bit trailer word is the
            // E flag.
            _local._rtcpIndex = (index + 1) & 0x7FFFFFFFL;
            if (_encrypt)
            {
                // Encryption starts at byte 8, after the first packet's header word and its sender
                // SSRC, which is read from bytes 4 to 7.
                transform(_local._rtcpKey, _local._rtcpSalt, readInt(data, 4), index, data, 8, data.length - 8);
            }
            byte[] result = Arrays.copyOf(data, data.length + 4 + RTCP_TAG_LENGTH);
            // The trailer word is the E flag OR the index. Index 5 sent encrypted becomes
            // 0x80000005; sent under a null cipher it stays 5.
            ByteBuffer.wrap(result).putInt(data.length, (int)((_encrypt ? 0x80000000L : 0) | index));
            // The tag covers the packet and the trailer word, without a ROC, so -1 is passed.
            System.arraycopy(sign(_local._rtcpAuthKey, result, data.length + 4, -1), 0, result, data.length + 4, RTCP_TAG_LENGTH);
            return result;
        }
    }

    public RTCPPacket[] decryptRTCP(byte[] buffer) throws Exception
    {
        if (_encryptionMode == EncryptionMode.Null)
        {
            return RTCPPacket.parseBytes(buffer);
        }
        synchronized (_remote)
        {
            // For a 50-byte buffer the tag is bytes 40 to 49, the trailer word is bytes 36 to 39,
            // and the packet is bytes 0 to 35.
            int length = buffer.length - RTCP_TAG_LENGTH;
            verify(sign(_remote._rtcpAuthKey, buffer, length, -1), buffer, length, RTCP_TAG_LENGTH);
            long index = readInt(buffer, length - 4);
            byte[] data = Arrays.copyOf(buffer, length - 4);
            // Decryption follows the sender's E flag, not this side's mode.
            if ((index & 0x80000000L) != 0)
            {
                transform(_remote._rtcpKey, _remote._rtcpSalt, readInt(data, 4), index & 0x7FFFFFFFL, data, 8, data.length - 8);
            }
            return RTCPPacket.parseBytes(data);
        }
    }

    private static long readInt(byte[] bytes, int offset)
    {
        // Masking with 0xFFFFFFFFL reads the four bytes as unsigned, so a set top bit stays
        // positive.
        return ByteBuffer.wrap(bytes).getInt(offset) & 0xFFFFFFFFL;
    }

    /** HMAC-SHA1 over the first length bytes, followed by the ROC unless roc is negative. */
    private static byte[] sign(byte[] authKey, byte[] data, int length, long roc) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
        mac.update(data, 0, length);
        if (roc >= 0)
        {
            // The ROC is appended as four big-endian bytes.
            mac.update(ByteBuffer.allocate(4).putInt((int)roc).array());
        }
        return mac.doFinal();
    }

    private static void verify(byte[] mac, byte[] buffer, int length, int tagLength) throws Exception
    {
        // MessageDigest.isEqual compares the whole tag, taking the same time wherever the bytes
        // differ.
        if (length < 0 || !MessageDigest.isEqual(Arrays.copyOf(mac, tagLength), Arrays.copyOfRange(buffer, length, length + tagLength)))
        {
            throw new Exception("SRTP authentication failed.");
        }
    }

    /** AES-CM (RFC 3711 §4.1.1): IV = salt * 2^16 XOR SSRC * 2^64 XOR index * 2^16. XORs in place. */
    static void transform(byte[] key, byte[] salt, long ssrc, long index, byte[] data, int offset, int length) throws Exception
    {
        // The 14-byte salt is padded with two zero bytes, which become the block counter that CTR
        // mode increments.
        byte[] iv = Arrays.copyOf(salt, 16);
        for (int i = 0; i < 4; i++)
        {
            // The SSRC is XORed into bytes 4 to 7, and the 48-bit index into bytes 8 to 13.
            iv[4 + i] ^= (byte)(ssrc >>> (24 - 8 * i));
        }
        for (int i = 0; i < 6; i++)
        {
            iv[8 + i] ^= (byte)(index >>> (40 - 8 * i));
        }
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Input and output are the same array at the same offset, so the data is overwritten in
        // place.
        cipher.doFinal(data, offset, length, data, offset);
    }

    /** Session keys and counters for one direction. */
    static class Context
    {
        private byte[] _rtpKey, _rtpAuthKey, _rtpSalt, _rtcpKey, _rtcpAuthKey, _rtcpSalt;
        private long _roc;
        /**
         * -1 means no packet has been seen yet.
         */
        private int _lastSequenceNumber = -1;
        /**
         * Starts at 0, so the first SRTCP packet sent carries index 0.
         */
        private long _rtcpIndex;

        Context(byte[] masterKey, byte[] masterSalt) throws Exception
        {
            // Labels 0 to 5 give, in order, the RTP key, auth key and salt, then the same three
            // for RTCP, at 16, 20 and 14 bytes each.
            _rtpKey = derive(masterKey, masterSalt, 0, 16);
            _rtpAuthKey = derive(masterKey, masterSalt, 1, 20);
            _rtpSalt = derive(masterKey, masterSalt, 2, 14);
            _rtcpKey = derive(masterKey, masterSalt, 3, 16);
            _rtcpAuthKey = derive(masterKey, masterSalt, 4, 20);
            _rtcpSalt = derive(masterKey, masterSalt, 5, 14);
        }

        /** Key derivation (RFC 3711 §4.3) with a key derivation rate of 0: AES-CM over (label << 48) XOR salt. */
        static byte[] derive(byte[] masterKey, byte[] masterSalt, int label, int length) throws Exception
        {
            byte[] salt = masterSalt.clone();
            // label * 2^48 set against the 14-byte salt lands on byte 7.
            salt[7] ^= (byte)label;
            byte[] result = new byte[length];
            // With SSRC and index 0, encrypting zero bytes yields the raw key stream, which is the
            // derived key.
            transform(masterKey, salt, 0, 0, result, 0, length);
            return result;
        }

        /** Guesses the ROC of a sequence number (RFC 3711 §3.3.1). */
        long estimate(int sequenceNumber)
        {
            // For the first packet the ROC stays at its current value, 0.
            if (_lastSequenceNumber < 0)
            {
                return _roc;
            }
            // If the last sequence number was 10, a sequence number of 65530 is 65520 ahead, more
            // than 32768, so it is taken as the previous ROC. If the last was 65530, a sequence
            // number of 3 is taken as ROC + 1.
            if (_lastSequenceNumber < 32768)
            {
                return sequenceNumber - _lastSequenceNumber > 32768 ? (_roc - 1) & 0xFFFFFFFFL : _roc;
            }
            return _lastSequenceNumber - 32768 > sequenceNumber ? (_roc + 1) & 0xFFFFFFFFL : _roc;
        }

        void update(int sequenceNumber, long roc)
        {
            // Only a ROC one ahead, or a higher sequence number within the same ROC, moves the
            // state, so late packets from the previous ROC leave it unchanged.
            if (_lastSequenceNumber < 0 || roc == ((_roc + 1) & 0xFFFFFFFFL))
            {
                _roc = roc;
                _lastSequenceNumber = sequenceNumber;
            } else if (roc == _roc && sequenceNumber > _lastSequenceNumber)
            {
                _lastSequenceNumber = sequenceNumber;
            }
        }
    }
}
