package com.nordania.spatialManager;

import java.util.Arrays;

//This class is used to convert a stream chunked transfer encoded data to a byte array
public class ChunkedTransferDecoder {

	private static final int HEXADECIMAL_SIZE_STATE = 1;
	private static final int CHUNK_EXTENSION_STATE = 2;
	private static final int END_HEADER_STATE = 3;
	private static final int DATA_STATE = 4;
	private static final int END_DATA_STATE = 5;
	
	private byte[] buffer = new byte[4096];
	private int bufferLength = 0;
	private String chunkSizeHexString = "";
	private int chunkSize = 0;
	private int state = HEXADECIMAL_SIZE_STATE;
	
	private void initialise() {
		chunkSizeHexString = "";
		chunkSize = 0;
		state = HEXADECIMAL_SIZE_STATE;	
	}  
	
	//Returns the number of payload bytes contained in input
	public int decode(byte[] input, int inputSize, byte[] payload, int payloadSize) {
		//make sure buffer isn't going to overflow
		if(bufferLength + inputSize > buffer.length) {
			// The buffer grows to hold the unparsed bytes held so far and this input, so a chunk
			// that straddles reads, or is larger than the buffer with its size line, is kept whole.
			buffer = Arrays.copyOf(buffer, bufferLength + inputSize);
		} 
		
		//Append data to buffer
		for(int index = 0; index < inputSize; index++) {
			buffer[bufferLength++] = input[index];
		}

		//start at the beginning of the buffer
		initialise();
		
		int payloadPosition = 0;
		
		// Marks the last byte consumed; everything after it is kept for the next call, and -1
		// keeps the whole buffer.
		int lastIndex = -1;
		int index = 0;
		//make sure index < bufferlength at the start of each loop as throughout the loop index is frequently incremented 
		while(index < bufferLength) {
			
			
			//Check for Start of line
			if(state == HEXADECIMAL_SIZE_STATE) {
				//accumulate hex size, no more than 3 digits and stop at first ; or CR or LF
				while((index<bufferLength) && (chunkSizeHexString.length() < 3) && (buffer[index] != ';') && (buffer[index] != '\r') && (buffer[index] != '\n')) {
					// At most three hex digits are taken, so a chunk size never exceeds 0xFFF
					// (4095).
					char c = (char)buffer[index];
					if(((c >= 'a') && (c <= 'f')) || ((c >= 'A') && (c <= 'F')) || ((c >= '0') && (c <= '9'))) {
						chunkSizeHexString = chunkSizeHexString + (char)(buffer[index]);
					} else {
						// A non-hex byte discards the partial size and parsing resyncs after it.
						lastIndex = index;
						initialise();
					}
					index++;
				}
				
				//;CR or LF signifies end of hex block size
				//else CR/LF has been reached before 3 hex digits or another non hex digit was reached
				if((index < bufferLength) && ((buffer[index] == ';') || (buffer[index] == '\r') || (buffer[index] == '\n'))) {
					if(chunkSizeHexString.length() == 0) {
						//no hex digits before the delimiter, skip it
						lastIndex = index;
						index++;
						initialise();
					} else {
						//String chunkSizeHexString string now contains a hex string of the chunk size
						chunkSize = Integer.valueOf(chunkSizeHexString, 16) ;//convert String hex chunkSizeHexString string to int chunkSize value
			
						state = CHUNK_EXTENSION_STATE;
					}
				} else if(index != bufferLength) {
					// Three digits followed by something other than ; CR or LF, so the size line
					// is treated as invalid and skipped.
					lastIndex = index-1;
					initialise();
				}
			}
			//move to CR
			else if(state == CHUNK_EXTENSION_STATE) {
				//skip ;
				if(buffer[index] == ';') {
					index++;
					//skip comment
					while((index<bufferLength) && (buffer[index] != '\r')) {
						index++;
					}
				}
				
				//check for carriage return and set new state
				if((index < bufferLength) && (buffer[index] == '\r')) {
					state = END_HEADER_STATE;
				} else if(index != bufferLength) {
					lastIndex = index-1;
					initialise();
				}
			}
			//move through CR / LF
			else if(state == END_HEADER_STATE) {
				//check for optional carriage return and then check for line feed
				//and enter new state if LF are found
				if(buffer[index] == '\r') {
					index++;
				}
				if((index < bufferLength) && (buffer[index] == '\n')) {
					index++;
					state = DATA_STATE;
				}				
				else if(index != bufferLength) {
					lastIndex = index-1;
					initialise();
				}
			}
			//move through data
			else if(state == DATA_STATE) {
				//If sufficient valid data exists begin reading data
				if(((index + chunkSize) <= bufferLength) && ((payloadPosition + chunkSize) <= payloadSize)) {
					//Read data
					while((index<bufferLength) && (chunkSize > 0)) {
						payload[payloadPosition++] = buffer[index++];
						chunkSize--;
					}
					lastIndex = index-1;
					//check for carriage return and set new state
					if((chunkSize == 0) && (index < bufferLength) && (buffer[index] == '\r')) {
						state = END_DATA_STATE;
					}
					else if(index != bufferLength) {
						// No CR after the data, so the chunk is taken as delivered and parsing
						// resyncs at the next byte.
						lastIndex = index;
						initialise();
					}
				} else {
					//Not enough data yet so break out of the while loop
					break;
				}
			}
			//move through CR / LF / End
			else if(state == END_DATA_STATE) {
				//check for optional carriage return and then check for line feed
				if(buffer[index] == '\r') {
					index++;
				}
				if((index < bufferLength) && (buffer[index] == '\n')) {
					index++;
					// A full CR LF after the data ends the chunk; the bytes up to here are
					// consumed and the next size line is expected.
					lastIndex = index-1;
					initialise();
				}
				else if(index != bufferLength) {
					lastIndex = index-1;
					initialise();
				}
			}
		}
		
		//remove the characters already parsed from the buffer
		int outIndex = 0;
		// lastIndex never exceeds bufferLength - 1, so this branch is not taken; the else path
		// shifts the unconsumed tail to the front.
		if(lastIndex == bufferLength) {
			bufferLength = 0;
		} else {
			for(index = lastIndex + 1; index < bufferLength; index++) {
				buffer[outIndex++] = buffer[index];
			}
			bufferLength = bufferLength - (lastIndex + 1);
		}
		
		return payloadPosition;
	}
}
