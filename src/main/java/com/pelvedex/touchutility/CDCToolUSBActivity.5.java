package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class CDCToolUSBActivity extends Activity {
	Handler handler;
	int xch = 0;
	int ych = 0;
	int ictype = 0x0;
	int cdcMethod = 0;
	int cdcbitlength = 0;

	// Even
	int evenframe_maxint = 0;
	int evenframe_minint = 0;
	// Odd
	int oddframe_maxint = 0;
	int oddframe_minint = 0;

	// Even self
	int evenframe_maxint_self = 0;
	int evenframe_minint_self = 0;
	// odd self
	int oddframe_maxint_self = 0;
	int oddframe_minint_self = 0;

	/**
	 * These stay null until allocated. The mutual arrays need xch*ych entries and the self arrays
	 * need xch+ych.
	 */
	int[] evenRawDataint = null;
	int[] oddRawDataint = null;
	int[] evenRawDataint_self = null;
	int[] oddRawDataint_self = null;
	boolean isDataSigned = false;
	int FFframeNum = 0;

	class cdcdata extends Thread {
		/**
		 * Sized once, from xch and ych as they are when the thread object is built, so later
		 * channel counts are not picked up. Room for (xch+6)*(ych+6) nodes at 2 bytes each;
		 * xch=10, ych=8 gives 16*14*2 = 448 bytes.
		 */
		byte[] receivedata_Rawdata = new byte[(xch + 6) * (ych + 6) * 2];
		int[] firstFrameDataInt = null;
		int[] maxDataInt = null;
		int[] minDataInt = null;
		short[] receivedata_Rawdata16 = null;
		int index = 0;
		int temp1 = 0;

		public void getrawdata_16bits_self(int flagdir, int flagmode) {

			// Only the non-MMP path with flagdir 1 writes anything. Other inputs leave the self
			// buffers untouched.
			if (!PELVEDEX.SUPPORT_MMP) {
				if (flagdir == 1) {
					index = 0;
					temp1 = 0;
					// Self data has one value per channel, xch+ych values in all.
					for (int i = 0; i < ych + xch; i++) {
						System.out.printf("PELVEDEX:");
						// The parity of FFframeNum picks the target buffer, so the previous frame
						// stays intact in the other one.
						if (FFframeNum % 2 == 0) {
							// Each value is little-endian, low byte first. Bytes 0x34, 0x12 give
							// 0x1234.
							evenRawDataint_self[index++] = (PELVEDEX.ByteToInt(receivedata_Rawdata[temp1 + 1]) * 256 + PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]));

							// Sign-extend 16-bit values
							if (PELVEDEX.ic_2510 && isDataSigned) {
								// On ic_2510 with signed data, bit 15 marks a negative value.
								// 0xFFFE becomes -2.
								if ((evenRawDataint_self[index - 1] & 0x8000) == 0x8000) {
									evenRawDataint_self[index - 1] = evenRawDataint_self[index - 1] | 0xFFFF0000;
								}
							}
						} else {
							oddRawDataint_self[index++] = (PELVEDEX.ByteToInt(receivedata_Rawdata[temp1 + 1]) * 256 + PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]));
							if (PELVEDEX.ic_2510 && isDataSigned) {
								if ((oddRawDataint_self[index - 1] & 0x8000) == 0x8000) {
									oddRawDataint_self[index - 1] = oddRawDataint_self[index - 1] | 0xFFFF0000;
								}
							}
						}
						// This path uses two bytes per channel.
						temp1 = temp1 + 2;
					}
				}
			}
		}

		public void getrawdata_self(int flagdir, int flagmode) {
			if (!PELVEDEX.SUPPORT_MMP) {
				if (flagdir == 1) {
					index = 0;
					temp1 = 0;
					for (int i = 0; i < ych + xch; i++) {
						if (FFframeNum % 2 == 0) {
							evenRawDataint_self[index++] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
							if (PELVEDEX.ic_2510 && isDataSigned) {
								// This is the 8-bit form of the same sign extension. 0xFF becomes
								// -1.
								if ((evenRawDataint_self[index - 1] & 0x80) == 0x80) {
									evenRawDataint_self[index - 1] = evenRawDataint_self[index - 1] | 0xFFFFFF00;
								}
							}
						} else {
							oddRawDataint_self[index++] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
							if (PELVEDEX.ic_2510 && isDataSigned) {
								if ((oddRawDataint_self[index - 1] & 0x80) == 0x80) {
									oddRawDataint_self[index - 1] = oddRawDataint_self[index - 1] | 0xFFFFFF00;
								}
							}
						}
						// This path uses one byte per channel.
						temp1 = temp1 + 1;
					}
				}
			}
		}

		public void getrawdata(int flagdir, int flagmode) {
			if (!PELVEDEX.SUPPORT_MMP) {
				if (flagdir == 1) {
					index = 0;
					temp1 = 0;

					for (int i = 0; i < ych; i++) {
						for (int j = 0; j < xch; j++) {
							temp1 = index++;
							if (flagmode == 1) {
								if (FFframeNum % 2 == 0) {
									// In mode 1 each row holds xch+6 bytes and its first 6 are
									// skipped. With xch=10, row 1 column 0 reads byte 16+6 = 22.
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);
									if (PELVEDEX.ic_2510 && isDataSigned) {
										if ((evenRawDataint[temp1] & 0x80) == 0x80) {
											evenRawDataint[temp1] = evenRawDataint[temp1] | 0xFFFFFF00;
										}
									}
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);
									if (PELVEDEX.ic_2510 && isDataSigned) {
										if ((oddRawDataint[temp1] & 0x80) == 0x80) {
											oddRawDataint[temp1] = oddRawDataint[temp1] | 0xFFFFFF00;
										}
									}
								}
							} else if (flagmode == 2) {
								if (FFframeNum % 2 == 0) {
									// Mode 2 is packed with no row header, so the output index is
									// also the input index.
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								}
							}
						}
					}
				} else if (flagdir == 2) {
					index = 0;
					temp1 = 0;

					// For flagdir 2 the data is column-major: the outer loop runs over xch and the
					// row stride is ych+6.
					for (int i = 0; i < xch; i++) {
						for (int j = 0; j < ych; j++) {
							temp1 = index++;
							if (flagmode == 1) {
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);
								}
							} else if (flagmode == 2) {
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								}
							}
						}
					}
				}
			} else {
				// The MMP data is packed with no header bytes, so the node index equals the byte
				// index.
				if (cdcbitlength == 8) {
					if (flagdir == 1) {
						index = 0;
						temp1 = 0;

						for (int i = 0; i < ych; i++) {

							for (int j = 0; j < xch; j++) {
								temp1 = index++;
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								}
							}
						}

					} else if (flagdir == 2) {
						index = 0;
						temp1 = 0;

						for (int i = 0; i < xch; i++) {
							for (int j = 0; j < ych; j++) {
								temp1 = index++;
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
								}
							}
						}

					}
				} else if (cdcbitlength == 16) {

					if (flagdir == 1) {
						index = 0;
						temp1 = 0;

						for (int i = 0; i < ych; i++) {

							for (int j = 0; j < xch; j++) {
								temp1 = index++;
								if (FFframeNum % 2 == 0) {
									// receivedata_Rawdata16 starts null and must be filled before
									// the 16-bit path runs.
									evenRawDataint[temp1] = PELVEDEX.ShortToInt(receivedata_Rawdata16[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ShortToInt(receivedata_Rawdata16[temp1]);
								}
							}
						}

					} else if (flagdir == 2) {
						index = 0;
						temp1 = 0;

						for (int i = 0; i < xch; i++) {
							for (int j = 0; j < ych; j++) {
								temp1 = index++;
								if (FFframeNum % 2 == 0) {
									evenRawDataint[temp1] = PELVEDEX.ShortToInt(receivedata_Rawdata16[temp1]);
								} else {
									oddRawDataint[temp1] = PELVEDEX.ShortToInt(receivedata_Rawdata16[temp1]);
								}
							}
						}

					}
				}
			}

		}

		public void cdcDldyes(int flagdir, int flagmode) {

			if (flagdir == 1) {
				// Frame 0 is kept as the baseline, read as unsigned raw bytes. Every frame, frame
				// 0 included (which comes out all zero), is then reduced by it. This step must run
				// after getrawdata for the same frame.
				if (FFframeNum == 0) {
					index = 0;
					temp1 = 0;

					for (int i = 0; i < ych; i++) {
						for (int j = 0; j < xch; j++) {
							temp1 = index++;
							if (flagmode == 1) {
								firstFrameDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);
							} else if (flagmode == 2) {
								firstFrameDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
							}

						}
					}
				}
				index = 0;
				temp1 = 0;

				for (int i = 0; i < ych; i++) {
					for (int j = 0; j < xch; j++) {
						temp1 = index++;
						if (FFframeNum % 2 == 0) {
							// With a baseline of 120 and a current value of 135, this stores 15.
							evenRawDataint[temp1] = evenRawDataint[temp1] - firstFrameDataInt[temp1];
						} else {
							oddRawDataint[temp1] = oddRawDataint[temp1] - firstFrameDataInt[temp1];
						}
					}
				}

			} else if (flagdir == 2) {
				if (FFframeNum == 0) {
					index = 0;
					temp1 = 0;

					for (int i = 0; i < xch; i++) {
						for (int j = 0; j < ych; j++) {
							temp1 = index++;

							if (flagmode == 1) {
								firstFrameDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);
							} else if (flagmode == 2) {
								firstFrameDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
							}

						}
					}
				}

				index = 0;
				temp1 = 0;

				for (int i = 0; i < xch; i++) {
					for (int j = 0; j < ych; j++) {
						temp1 = index++;

						if (FFframeNum % 2 == 0) {
							evenRawDataint[temp1] = evenRawDataint[temp1] - firstFrameDataInt[temp1];
						} else {
							oddRawDataint[temp1] = oddRawDataint[temp1] - firstFrameDataInt[temp1];
						}
					}
				}
			}
		}

		/**
		 * The frame number is sent first with command 2 and then the current frame's data with
		 * command 3. tmp[1] stays 0.
		 */
		public void cdcRecordyes() {
			int[] tmp = new int[2];
			tmp[0] = FFframeNum;
			saveCommand(2L, tmp, null);

			if (FFframeNum % 2 == 0) {
				saveCommand(3L, evenRawDataint, null);
			} else {
				saveCommand(3L, oddRawDataint, null);
			}
		}

		/**
		 * Keeps a running per-node max and min over frames and outputs their spread. maxDataInt
		 * and minDataInt start null, so they must be allocated and seeded before the first call.
		 */
		public void cdcDvdyes(int flagdir, int flagmode) {
			if (flagdir == 1) {
				index = 0;
				temp1 = 0;

				for (int i = 0; i < ych; i++) {
					for (int j = 0; j < xch; j++) {
						temp1 = index++;

						if (flagmode == 1) {

							if (maxDataInt[temp1] < PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]))
								maxDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);

							if (minDataInt[temp1] > PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]))
								minDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(xch + 6) * i + j + 6]);
						} else if (flagmode == 2) {
							if (maxDataInt[temp1] < PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]))
								maxDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);

							if (minDataInt[temp1] > PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]))
								minDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
						}

					}
				}
				index = 0;
				temp1 = 0;

				for (int i = 0; i < ych; i++) {
					for (int j = 0; j < xch; j++) {
						temp1 = index++;

						if (FFframeNum % 2 == 0) {
							// With a max of 140 and a min of 120, this stores 20.
							evenRawDataint[temp1] = maxDataInt[temp1] - minDataInt[temp1];
						} else {
							oddRawDataint[temp1] = maxDataInt[temp1] - minDataInt[temp1];
						}
					}
				}
			} else if (flagdir == 2) {
				index = 0;
				temp1 = 0;

				for (int i = 0; i < xch; i++) {
					for (int j = 0; j < ych; j++) {
						temp1 = index++;

						if (flagmode == 1) {
							if (maxDataInt[temp1] < PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]))
								maxDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);

							if (minDataInt[temp1] > PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]))
								minDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[(ych + 6) * i + j + 6]);
						}

						else if (flagmode == 2) {
							if (maxDataInt[temp1] < PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]))
								maxDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);

							if (minDataInt[temp1] > PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]))
								minDataInt[temp1] = PELVEDEX.ByteToInt(receivedata_Rawdata[temp1]);
						}
					}

				}
				index = 0;
				temp1 = 0;

				for (int i = 0; i < xch; i++) {
					for (int j = 0; j < ych; j++) {
						temp1 = index++;
						if (FFframeNum % 2 == 0) {
							evenRawDataint[temp1] = maxDataInt[temp1] - minDataInt[temp1];
						} else {
							oddRawDataint[temp1] = maxDataInt[temp1] - minDataInt[temp1];
						}
					}

				}
			}

		}

		public void findmaxandmin_sself() {
			index = 0;
			temp1 = 0;

			if (FFframeNum % 2 == 0) {
				// These are start values for the scan. If the condition below is false, they stay
				// at -32767 and 65535.
				evenframe_maxint_self = -32767;
				evenframe_minint_self = 65535;
			} else {
				oddframe_maxint_self = -32767;
				oddframe_minint_self = 65535;
			}

			// The self range is computed only for ictype low byte 0x23 with method 3, or for
			// ic_2510 with a method below 3.
			if (((ictype & 0xFF) == 0x23 && (cdcMethod == 3)) || (PELVEDEX.ic_2510 && (cdcMethod < 3))) {
				for (int j = 0; j < xch + ych; j++) {
					temp1 = index++;
					if (FFframeNum % 2 == 0) {
						if (evenframe_maxint_self < evenRawDataint_self[temp1]) {
							evenframe_maxint_self = evenRawDataint_self[temp1];
						}

						if (evenframe_minint_self > evenRawDataint_self[temp1]) {
							evenframe_minint_self = evenRawDataint_self[temp1];
						}
					} else {

						if (oddframe_maxint_self < oddRawDataint_self[temp1]) {
							oddframe_maxint_self = oddRawDataint_self[temp1];
						}

						if (oddframe_minint_self > oddRawDataint_self[temp1]) {
							oddframe_minint_self = oddRawDataint_self[temp1];
						}
					}
				}
			}
		}

		public void findmaxandmin() {
			index = 0;
			temp1 = 0;

			if (FFframeNum % 2 == 0) {
				// The scan covers xch*ych nodes whatever the flagdir, since both layouts hold the
				// same count.
				evenframe_maxint = -32767;
				evenframe_minint = 65535;
			} else {
				oddframe_maxint = -32767;
				oddframe_minint = 65535;
			}

			for (int i = 0; i < ych; i++) {
				for (int j = 0; j < xch; j++) {
					temp1 = index++;
					if (FFframeNum % 2 == 0) {
						if (evenframe_maxint < evenRawDataint[temp1]) {
							evenframe_maxint = evenRawDataint[temp1];
						}

						if (evenframe_minint > evenRawDataint[temp1]) {
							evenframe_minint = evenRawDataint[temp1];
						}
					} else {

						if (oddframe_maxint < oddRawDataint[temp1]) {
							oddframe_maxint = oddRawDataint[temp1];
						}

						if (oddframe_minint > oddRawDataint[temp1]) {
							oddframe_minint = oddRawDataint[temp1];
						}
					}
				}
			}
		}

		/**
		 * This posts a what=1 message carrying arg to handler, so handler must be set before the
		 * call.
		 */
		public void ToastmakeTextUSBerr(int arg) {
			Message message = new Message();
			message.arg1 = arg;
			message.what = 1;
			handler.sendMessage(message);
		}

	}
}
