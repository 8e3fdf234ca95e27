/*
 * Unit tests pin the behaviour of ProtobufUtils: building requests and statuses, length-prefixed
 * framing, reading one frame from a stream, decoding, and the text forms of both messages. Most
 * frame tests encode the shared REQUEST and feed the bytes through in-memory streams. Wrapper
 * streams make a read time out or return one byte at a time. The read helper's checker always
 * reports the channel as reachable, so tests that need an unreachable channel call the reader
 * directly. Error cases match a fragment of the exception message, not its full text.
 */
package com.company.product.util.nbr.controller.remote.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ProtobufUtilsTest {
    /**
     * Shared request with id r1, token 0a:ff and command 2. Several expected strings and byte
     * lengths below depend on these values.
     */
    private static final PrimaryProtocol.Request REQUEST = ProtobufUtils.prepareRequest("r1", "0a:ff", 2);

    /**
     * The checker always answers true, so only the stream's contents decide the result.
     */
    private static byte[] read(InputStream in) throws IOException {
        return ProtobufUtils.readProtobufDataFromInputStream(in, () -> true);
    }

    // Throws a timeout on the first read only.
    private static InputStream timingOutOnce(byte[] data) {
        // The flag belongs to each wrapper instance, so every call makes a fresh stream that times
        // out once. After that, reads pass straight through to the array.
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            private boolean timedOut;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!timedOut) {
                    timedOut = true;
                    throw new SocketTimeoutException();
                }
                return super.read(b, off, len);
            }
        };
    }

    @Test
    void prepareRequestParsesTokenWithColons() {
        assertEquals("r1", REQUEST.getId());
        assertEquals(2, REQUEST.getCommand());
        assertEquals(ByteString.copyFrom(new byte[] {0x0a, (byte) 0xff}), REQUEST.getToken());
    }

    @Test
    void prepareRequestSetsNoTokenWhenAbsentAndThrowsOnBadHex() {
        // A null token and an empty token both leave the optional token field unset.
        assertFalse(ProtobufUtils.prepareRequest("r", null, 1).hasToken());
        assertFalse(ProtobufUtils.prepareRequest("r", "", 1).hasToken());
        // The test expects an exception both for a character that is not hex and for a group with
        // an odd number of digits.
        assertThrows(RuntimeException.class, () -> ProtobufUtils.prepareRequest("r", "0g", 1));
        assertThrows(RuntimeException.class, () -> ProtobufUtils.prepareRequest("r", "0a:f", 1));
    }

    @Test
    void prepareStatusFormsTakeIdStateAndProgress() {
        PrimaryProtocol.Status status = ProtobufUtils.prepareStatus(REQUEST, State.IN_PROGRESS, 40);
        assertEquals("r1", status.getId());
        assertEquals(State.IN_PROGRESS, status.getState());
        assertEquals(40, status.getProgress());
        // The two-argument form takes a plain id string and leaves progress at 0.
        assertEquals(0, ProtobufUtils.prepareStatus("s", State.DONE).getProgress());
        assertEquals("r1", ProtobufUtils.prepareStatus(REQUEST, State.FAILED).getId());
        // A null state is expected to give a null status, not an exception.
        assertNull(ProtobufUtils.prepareStatus(REQUEST, null));
    }

    @Test
    void encodeWritesLengthThenBody() {
        byte[] body = REQUEST.toByteArray();
        byte[] frame = ProtobufUtils.encodeToByteArray(REQUEST);
        // These checks assume a one-byte prefix. That holds only while the body is under 128
        // bytes, because a varint32 length of that size takes one byte.
        assertEquals(body.length + 1, frame.length);
        assertEquals(body.length, frame[0]);
        assertArrayEquals(body, Arrays.copyOfRange(frame, 1, frame.length));
    }

    @Test
    void decodeReturnsMessagesAndIgnoresTrailingBytes() {
        byte[] requestFrame = ProtobufUtils.encodeToByteArray(REQUEST);
        // Arrays.copyOf pads the frame with zero bytes up to 100, and decoding is expected to stop
        // at the prefixed length. A frame longer than 100 bytes would be cut short instead.
        assertEquals(REQUEST, ProtobufUtils.decodeToProtobufRequest(Arrays.copyOf(requestFrame, 100)));
        PrimaryProtocol.Status status = ProtobufUtils.prepareStatus("s1", State.DONE);
        assertEquals(status, ProtobufUtils.decodeToProtobufStatus(ProtobufUtils.encodeToByteArray(status)));
    }

    @Test
    void readReturnsOneWholeFrame() throws IOException {
        byte[] frame = ProtobufUtils.encodeToByteArray(REQUEST);
        // Two copies of the frame sit back to back, and the reader must return only the first.
        byte[] twoFrames = Arrays.copyOf(frame, frame.length * 2);
        System.arraycopy(frame, 0, twoFrames, frame.length, frame.length);
        assertArrayEquals(frame, read(new ByteArrayInputStream(twoFrames)));

        // A frame of under five bytes leaves the next frame in the stream.
        byte[] emptyFrame = ProtobufUtils.encodeToByteArray(PrimaryProtocol.Request.getDefaultInstance());
        // The default request serializes to zero bytes, so its frame is only the length prefix of
        // 0, followed directly by the full frame.
        byte[] emptyThenWhole = Arrays.copyOf(emptyFrame, emptyFrame.length + frame.length);
        System.arraycopy(frame, 0, emptyThenWhole, emptyFrame.length, frame.length);
        InputStream in = new ByteArrayInputStream(emptyThenWhole);
        assertArrayEquals(emptyFrame, read(in));
        assertArrayEquals(frame, read(in));

        // A stream may hand over the prefix in short reads.
        InputStream oneByteReads = new FilterInputStream(new ByteArrayInputStream(frame)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each call is capped at one byte, so the reader must keep reading until it has
                // the whole frame.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(frame, read(oneByteReads));
    }

    @Test
    void readGrowsBufferForFrameOver64KiB() throws IOException {
        // An id of 200,000 characters makes a frame well over 65,536 bytes, and the round trip
        // must return the same request.
        PrimaryProtocol.Request big = ProtobufUtils.prepareRequest("x".repeat(200_000), null, 1);
        byte[] frame = ProtobufUtils.encodeToByteArray(big);
        assertEquals(big, ProtobufUtils.decodeToProtobufRequest(read(new ByteArrayInputStream(frame))));
    }

    @Test
    void readReturnsNullWhenChannelUnreachableOrStreamEnded() throws IOException {
        byte[] frame = ProtobufUtils.encodeToByteArray(REQUEST);
        // The stream still holds a full frame, yet a checker that answers false is expected to
        // give null. The second check expects null when the stream is empty.
        assertNull(ProtobufUtils.readProtobufDataFromInputStream(new ByteArrayInputStream(frame), () -> false));
        assertNull(read(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    void readRetriesTimeoutWhileChannelReachable() throws IOException {
        byte[] frame = ProtobufUtils.encodeToByteArray(REQUEST);
        // The checker always answers true here, so the timeout is retried and the frame arrives.
        assertArrayEquals(frame, read(timingOutOnce(frame)));

        AtomicInteger checks = new AtomicInteger();
        assertNull(ProtobufUtils.readProtobufDataFromInputStream(timingOutOnce(frame),
                () -> checks.incrementAndGet() == 1));
        // The count of 2 shows the checker was asked twice. The first answer lets the read go
        // ahead; after the timeout the second answer, false, makes the reader give up and return
        // null.
        assertEquals(2, checks.get());
    }

    @Test
    void readThrowsOnShortPrefixInvalidSizeOrTruncatedBody() {
        byte[] frame = ProtobufUtils.encodeToByteArray(REQUEST);
        // A prefix cut off after one byte is expected to fail with a message naming the bytes
        // still needed.
        assertThrowsMessage("need at least 2 bytes", new ByteArrayInputStream(new byte[] {(byte) 0x80}));
        byte[] negativeSize = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x0f};
        assertThrowsMessage("Invalid message size -1", new ByteArrayInputStream(negativeSize));
        // The body is one byte short, and the message is expected to name the whole frame length
        // as the bytes needed.
        assertThrowsMessage("need at least " + frame.length + " bytes",
                new ByteArrayInputStream(frame, 0, frame.length - 1));
    }

    private static void assertThrowsMessage(String expected, InputStream in) {
        // The full message is passed as assertTrue's failure text, so a mismatch shows what was
        // actually thrown.
        String message = assertThrows(RuntimeException.class, () -> read(in)).getMessage();
        assertTrue(message.contains(expected), message);
    }

    @Test
    void requestToStringNamesCommands() {
        PrimaryProtocol.Request request = REQUEST.toBuilder().setFlags(16)
                .setJava(PrimaryProtocol.Request.Java.newBuilder().setAction(99)).build();
        // Command 2 is shown by name as STOP, matching code 2 in the Command enum, with its hex
        // code. The action 99 and flags 16 are shown only as hex: 0x63 and 0x10.
        assertEquals("PrimaryProtocol.Request{id='r1', command=STOP (0x2), actionCommand=0x63, flags=0x10}",
                ProtobufUtils.primaryProtocolRequestToString(request));
        assertEquals(99, ProtobufUtils.getActionCommand(request));
    }

    @Test
    void requestToStringLeavesOutMissingActionAndPrintsNull() {
        // With no Java part set, the actionCommand entry is left out, while flags at their default
        // of 0 still print as 0x0.
        assertEquals("PrimaryProtocol.Request{id='r1', command=STOP (0x2), flags=0x0}",
                ProtobufUtils.primaryProtocolRequestToString(REQUEST));
        assertEquals("null", ProtobufUtils.primaryProtocolRequestToString(null));
    }

    @Test
    void statusToStringPrintsFieldsOrNull() {
        PrimaryProtocol.Status status = ProtobufUtils.prepareStatus(REQUEST, State.FAILED, 7).toBuilder()
                .setError("disk full").build();
        // Unlike the request form, the status form prints state and progress as plain values and
        // the error text unquoted.
        assertEquals("Status{id='r1', state=FAILED, progress=7, error=disk full}",
                ProtobufUtils.primaryProtocolStatusToString(status));
        assertEquals("null", ProtobufUtils.primaryProtocolStatusToString(null));
    }
}
