/*
 * Builds, encodes, decodes and reads length-prefixed protobuf messages of the primary protocol,
 * and renders requests and statuses as text for logs. A frame is a varint32 body length followed
 * by the body. readProtobufDataFromInputStream pulls one whole frame, prefix included, from a
 * stream, and decodeToProtobufRequest or decodeToProtobufStatus parses such a frame back into a
 * message. encodeToByteArray hands a message to the protocol encoder, and the prepare methods
 * build request and status messages. Checked parse, decode and encode errors surface as
 * RuntimeException.
 */
package com.company.product.util.nbr.controller.remote.protocol;

import com.company.util.common.StringUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.ProtobufEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;

public final class ProtobufUtils {
    private static final String MSG_THERE_IS_NOT_ENOUGH_DATA_IN_INPUT_STREAM = "There is not enough bytes in input " +
            "stream " + "'%s' (need at least %d bytes but has been found only %d bytes)";
    private static final String MSG_INVALID_MESSAGE_SIZE = "Invalid message size %d has been read from input " +
            "stream '%s'";
    /**
     * A varint32 takes at most five bytes of seven payload bits each, so this bounds the length
     * prefix in every read and decode here.
     */
    private static final int MAX_RAW_VARINT_32_SIZE = 5;
    /**
     * The first body buffer is 64 KiB, and larger frames grow it by doubling up to the exact frame
     * size, so memory grows only as bytes actually arrive.
     */
    private static final int INITIAL_READ_BUFFER_SIZE = 64 * 1024;

    private ProtobufUtils() {
    }

    /**
     * A null request gives the library's null representation. Otherwise the text holds the id, the
     * command, the action command only when it differs from -1, and the flags in hex.
     */
    public static String primaryProtocolRequestToString(PrimaryProtocol.Request request) {
        String result;
        if (Objects.isNull(request)) {
            result = StringUtils.getNullStringRepresentation();
        } else {
            result = "PrimaryProtocol.Request{id='" + request.getId() + "', command=" +
                    primaryProtocolCommandToString(request.getCommand());
            int actionCommand = getActionCommand(request);
            if (actionCommand != -1) {
                result += ", actionCommand=" + primaryProtocolCommandToString(actionCommand);
            }
            result += ", flags=" + StringUtils.toHexString(request.getFlags()) + "}";
        }
        return result;
    }

    /**
     * Reads the action from the request's java sub-message, so the request must be non-null.
     */
    public static int getActionCommand(PrimaryProtocol.Request request) {
        return request.getJava().getAction();
    }

    /**
     * Renders a code as hex, prefixed by the matching extender command name when one exists,
     * giving "NAME (hex)" or the hex alone.
     */
    private static String primaryProtocolCommandToString(int command) {
        String commandToHexString = StringUtils.toHexString(command);

        PrimaryProtocolExtender.Command primaryProtocolExtenderCommand = getPrimaryProtocolExtenderCommand(command);
        return Objects.nonNull(primaryProtocolExtenderCommand) ? String.format("%s (%s)",
                primaryProtocolExtenderCommand, commandToHexString) : commandToHexString;
    }

    /**
     * Scans all extender commands in order, and the first code match wins, with null when none
     * matches.
     */
    private static PrimaryProtocolExtender.Command getPrimaryProtocolExtenderCommand(int commandCode) {
        return Arrays.stream(PrimaryProtocolExtender.Command.values()).filter(c -> c.getCode() == commandCode)
                .findFirst().orElse(null);
    }

    public static String primaryProtocolStatusToString(PrimaryProtocol.Status status) {
        return Objects.isNull(status) ? StringUtils.getNullStringRepresentation() :
                "Status{id='" + status.getId() + "', state=" + status.getState() + ", progress=" + status.getProgress()
                        + ", error=" + status.getError() + "}";
    }

    public static byte[] encodeToByteArray(MessageLite messageLite) {
        return encodeToIoBuffer(messageLite).array();
    }

    /**
     * Wraps any encoder exception, checked or not, in a RuntimeException so callers need no throws
     * clause.
     */
    private static IoBuffer encodeToIoBuffer(MessageLite messageLite) {
        try {
            return ProtobufEncoder.encode(messageLite);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects a frame laid out as readProtobufDataFromInputStream returns it. The length is read
     * from at most the first five bytes, and the body is parsed from just after the prefix, whose
     * width is re-derived from the value. For a 300-byte body the prefix is 2 bytes, so parsing
     * covers bytes 2 to 301.
     */
    public static PrimaryProtocol.Request decodeToProtobufRequest(byte[] socketData) {
        int candidateSize;
        try {
            candidateSize = CodedInputStream.newInstance(socketData, 0, MAX_RAW_VARINT_32_SIZE).readRawVarint32();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        CodedInputStream stream = CodedInputStream.newInstance(socketData,
                CodedOutputStream.computeInt32SizeNoTag(candidateSize), candidateSize);

        PrimaryProtocol.Request.Builder builder = PrimaryProtocol.Request.newBuilder();
        try {
            return builder.mergeFrom(stream).build();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same framing as decodeToProtobufRequest, with the body parsed as a Status.
     */
    public static PrimaryProtocol.Status decodeToProtobufStatus(byte[] socketData) {
        int candidateSize;
        try {
            candidateSize = CodedInputStream.newInstance(socketData, 0, MAX_RAW_VARINT_32_SIZE)
                    .readRawVarint32();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        CodedInputStream stream = CodedInputStream.newInstance(socketData,
                CodedOutputStream.computeInt32SizeNoTag(candidateSize), candidateSize);

        PrimaryProtocol.Status.Builder builder = PrimaryProtocol.Status.newBuilder();
        try {
            return builder.mergeFrom(stream).build();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the channel is unreachable up front, or when the stream ends or the
     * channel goes away before any prefix byte arrives. Otherwise it returns exactly one frame,
     * prefix included, whose array length is prefix plus body.
     */
    public static byte[] readProtobufDataFromInputStream(InputStream inputStream,
                                                         DataChannelAvailabilityChecker
                                                                 dataChannelAvailabilityChecker) throws IOException {
        if (!dataChannelAvailabilityChecker.dataChannelCanBeReachable()) {
            return null;
        }

        // Read the varint32 length prefix, retrying on timeouts while the channel stays reachable
        byte[] rawVarint32Data = new byte[MAX_RAW_VARINT_32_SIZE];
        int rawVarint32DataLength = 0;
        int rawVarint32ReadBytes = -1;
        boolean continueToTryToRead;
        // A socket timeout is retried as long as the channel stays reachable. An unreachable
        // channel is treated like end of stream. The prefix is read one byte at a time up to its
        // last byte (high bit clear), so short reads go on and no byte of the next message is taken.
        do {
            continueToTryToRead = true;
            try {
                rawVarint32ReadBytes = inputStream.read(rawVarint32Data, rawVarint32DataLength, 1);
                rawVarint32DataLength += Math.max(rawVarint32ReadBytes, 0);
                // A signed byte below zero has its high bit set, meaning more varint bytes follow.
                // A read of zero or fewer bytes also ends the loop.
                continueToTryToRead = rawVarint32ReadBytes > 0 && rawVarint32Data[rawVarint32DataLength - 1] < 0
                        && rawVarint32DataLength < MAX_RAW_VARINT_32_SIZE;
            } catch (SocketTimeoutException e) {
                if (!dataChannelAvailabilityChecker.dataChannelCanBeReachable()) {
                    rawVarint32ReadBytes = -1;
                    continueToTryToRead = false;
                }
            }
        } while (continueToTryToRead);

        if (rawVarint32DataLength == 0) {
            return null;
        }

        // End of stream inside the prefix throws an exception.
        if (rawVarint32ReadBytes < 0) {
            throwReadInputStreamException(
                    String.format(MSG_THERE_IS_NOT_ENOUGH_DATA_IN_INPUT_STREAM, inputStream, rawVarint32DataLength + 1,
                            rawVarint32DataLength));
        }

        // A five-byte prefix can decode to a negative int. The check below rejects that case,
        // along with sizes that would overflow the total length.
        int candidateSize = CodedInputStream.newInstance(rawVarint32Data, 0, MAX_RAW_VARINT_32_SIZE).readRawVarint32();
        // The prefix width is re-derived from the value: 200000 needs 3 bytes since it lies
        // between 2^14 and 2^21.
        int candidateSizeLength = CodedOutputStream.computeInt32SizeNoTag(candidateSize);
        if (candidateSize < 0 || candidateSize > Integer.MAX_VALUE - candidateSizeLength) {
            throwReadInputStreamException(String.format(MSG_INVALID_MESSAGE_SIZE, candidateSize, inputStream));
        }
        int totalLength = candidateSizeLength + candidateSize;

        // Read the rest of the message after the bytes already consumed with the prefix
        int readOff = rawVarint32DataLength;
        // Remaining byte count after the prefix already read. For a 300-byte body with a 2-byte
        // prefix, the total is 302, reading starts at offset 2 and 300 bytes remain.
        int readLength = candidateSize - rawVarint32DataLength + candidateSizeLength;
        // Starts at 64 KiB, or at the whole frame if that is smaller. A 200003-byte frame starts
        // with 65536 bytes, then grows to 131072 and finally to 200003.
        byte[] rawData = new byte[Math.min(totalLength, Math.max(readOff, INITIAL_READ_BUFFER_SIZE))];
        boolean continueToRead;
        do {
            if (readOff == rawData.length && readLength > 0) {
                rawData = Arrays.copyOf(rawData, (int) Math.min(totalLength, 2L * rawData.length));
            }
            // Reads at most what remains and what still fits. End of stream before the frame is
            // complete throws with the expected and received byte counts.
            int readBytes = inputStream.read(rawData, readOff, Math.min(readLength, rawData.length - readOff));
            if (readBytes < 0) {
                throwReadInputStreamException(
                        String.format(MSG_THERE_IS_NOT_ENOUGH_DATA_IN_INPUT_STREAM, inputStream, totalLength,
                                readOff));
            }
            readOff += readBytes;
            readLength -= readBytes;
            continueToRead = readLength > 0;
        } while (continueToRead);

        // The body loop started past the prefix, so the leading bytes are still zero. The prefix
        // is copied into them, leaving a frame the decode methods can parse.
        System.arraycopy(rawVarint32Data, 0, rawData, 0, rawVarint32DataLength);

        return rawData;
    }

    private static void throwReadInputStreamException(String message) {
        throw new RuntimeException(message);
    }

    /**
     * The token is hex text, optionally colon separated like "0a:1b", and is decoded to raw bytes.
     * A null or empty token leaves the field unset, and invalid hex or an odd digit count throws
     * RuntimeException.
     */
    public static PrimaryProtocol.Request prepareRequest(String requestId, String token, int requestCommandCode) {
        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder().setId(requestId)
                .setCommand(requestCommandCode);

        if (Objects.nonNull(token) && !token.isEmpty()) {
            try {
                String hexSequence = token.replace(":", "");
                requestBuilder.setToken(ByteString.copyFrom(Hex.decodeHex(hexSequence)));
            } catch (DecoderException ex) {
                throw new RuntimeException(ex);
            }
        }
        return requestBuilder.build();
    }

    /**
     * Builds the status with progress 0.
     */
    public static PrimaryProtocol.Status prepareStatus(String id, PrimaryProtocol.Status.State state) {
        return prepareStatus(id, state, 0);
    }

    public static PrimaryProtocol.Status prepareStatus(PrimaryProtocol.Request requestMessage,
                                                       PrimaryProtocol.Status.State state, int progress) {
        return prepareStatus(requestMessage.getId(), state, progress);
    }

    public static PrimaryProtocol.Status prepareStatus(PrimaryProtocol.Request request,
                                                       PrimaryProtocol.Status.State state) {
        return prepareStatus(request.getId(), state);
    }

    /**
     * A null state yields null rather than a status. Overloads taking a request also need that
     * request non-null for getId.
     */
    private static PrimaryProtocol.Status prepareStatus(String id, PrimaryProtocol.Status.State state, int progress) {
        if (Objects.isNull(state)) {
            return null;
        }
        PrimaryProtocol.Status.Builder statusBuilder = PrimaryProtocol.Status.newBuilder().setId(id).setState(state)
                .setProgress(progress);
        return statusBuilder.build();
    }
}
