/*
 * Writes the WAV header fields into the 44-byte RIFF layout in little-endian order; callers set
 * the public fields before calling getHeader.
 */
package com.renrovio.voice.audioserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * WAV 文件头，44 字节，小端
 */
public class WaveHeader {
	public int fileLength;
	public int FmtHdrLeth;
	public short FormatTag;
	public short Channels;
	public int SamplesPerSec;
	public int AvgBytesPerSec;
	public short BlockAlign;
	public short BitsPerSample;
	public int DataHdrLeth;

	public byte[] getHeader() {
		// The fields fill exactly 44 bytes: 4+4+8+4 for the chunk tags and lengths, 2+2+4+4+2+2
		// for the format, and 4+4 for the data tag and length. For 44100 Hz 16-bit mono,
		// AvgBytesPerSec is 88200 and BlockAlign is 2.
		ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(fileLength);
		buffer.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(FmtHdrLeth);
		buffer.putShort(FormatTag).putShort(Channels).putInt(SamplesPerSec).putInt(AvgBytesPerSec);
		buffer.putShort(BlockAlign).putShort(BitsPerSample);
		buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(DataHdrLeth);
		return buffer.array();
	}
}
