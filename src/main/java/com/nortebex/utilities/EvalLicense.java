package com.nortebex.utilities;

import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Validates the Vertica JDBC driver license file.
 */
public class EvalLicense {
	/**
	 * The size of the license file in bytes.
	 */
	private static final int LICENSE_FILESIZE = 28;

	// ////////////////////////////////////////////////////////
	// Fields from the license file.
	// ////////////////////////////////////////////////////////

	// The version of the license file format.
	private int m_version;

	// The license start date.
	private long m_startDate;

	// The license end date.
	private long m_endDate;

	// The length of the license period.
	private long m_licenseLength;

	// The buffer that contains the license file binary data.
	private byte[] m_licenseBinaryBuffer;
	// ////////////////////////////////////////////////////////

	// The path to the license file, in the system32 directory or the HOME
	// directory.
	private String m_licenseFilePath = "";

	/** compute the evaluation license path based on platform. */
	{
		// This instance initializer runs before the constructor body. With WINDIR set, the file
		// sits in WINDIR/system32. Otherwise it sits in HOME. With neither set, the path is the
		// separator followed by the file name.
		m_licenseFilePath = System.getenv("WINDIR");

		// If the path to the system32 directory is null then put the evaluation
		// license
		// file into
		// the HOME directory.
		if (null != m_licenseFilePath) {
			m_licenseFilePath += File.separator + "system32";
		} else {
			m_licenseFilePath = System.getenv("HOME");
			if (null == m_licenseFilePath) {
				m_licenseFilePath = "";
			}
		}

		m_licenseFilePath += File.separator + "Simba.lic";
	}

	private IWarningListener m_warningListener;

	private static final int MILLISECONDS_IN_SECOND = 1000;

	/**
	 * The warningListener is used for vendor code warnings, not license
	 * warnings.
	 * 
	 * @param warningListener
	 */
	public EvalLicense(IWarningListener warningListener) {
		m_version = 0;
		m_startDate = 0;
		m_endDate = 0;
		m_licenseLength = 7776000; // Default license length is 90 days in
									// seconds.

		m_licenseBinaryBuffer = new byte[LICENSE_FILESIZE];
		m_warningListener = warningListener;
	}

	/**
	 * Checks the Vertica JDBC driver evaluation license for validity. Throws
	 * an exception if the license has not begun, has expired or is corrupted.
	 * 
	 * @throws SQLException
	 *             If the license has expired or cannot be validated.
	 * 
	 */
	public void validateLicense() throws SQLException {
		// Throws an exception if the license file cannot be found or read.
		initializeLicenseData();

		// Throws an exception if the license file is corrupted.
		decodeLicenseData();

		// Construct a calendar object for representing the current date.
		Calendar currentDate = Calendar.getInstance();

		// Construct a calendar object for representing the license start date
		// from the epoch time.
		Calendar licenseStartDate = new GregorianCalendar();
		// The file stores seconds since the epoch. Multiplying in long arithmetic cannot overflow
		// for unsigned 32-bit values.
		licenseStartDate.setTimeInMillis(m_startDate * MILLISECONDS_IN_SECOND);

		// Construct a calendar object for representing the license end date from
		// the epoch time.
		Calendar licenseEndDate = new GregorianCalendar();
		licenseEndDate.setTimeInMillis(m_endDate * MILLISECONDS_IN_SECOND);

		// Check that the current year is within one year of the license
		// period.
		if (licenseStartDate.get(Calendar.YEAR) > currentDate.get(Calendar.YEAR) + 1
				|| licenseStartDate.get(Calendar.YEAR) < currentDate
						.get(Calendar.YEAR) - 1
				|| licenseEndDate.get(Calendar.YEAR) > currentDate
						.get(Calendar.YEAR) + 1
				|| licenseEndDate.get(Calendar.YEAR) < currentDate
						.get(Calendar.YEAR) - 1) {
			// A start or end date more than one calendar year away from the current year is
			// reported as a corrupted file, not as expired. Years are taken in the default time
			// zone.
			throw ExceptionConverter
					.getInstance()
					.toSQLException(
							JDBCMessageKey.LICENSE_FILE_CORRUPTED,
							m_warningListener,
							ExceptionType.DEFAULT,
							m_licenseFilePath);
		}

		// Check that the time period is not longer than we have set.
		if (m_endDate - m_startDate > m_licenseLength) {
			// A period longer than m_licenseLength counts as corruption. A period of exactly that
			// length passes.
			throw ExceptionConverter
					.getInstance()
					.toSQLException(
							JDBCMessageKey.LICENSE_FILE_CORRUPTED,
							m_warningListener,
							ExceptionType.DEFAULT,
							m_licenseFilePath);
		}

		// Convert current date to time since the epoch in milliseconds.
		final long currentTimeMillis = System.currentTimeMillis();

		// The license is valid if the current date is equal to or after the
		// license
		// start date and before the license end date.

        // The MILLISECONDS_IN_SECOND below will convert m_startDate from a number of seconds
        // to a number of milliseconds since the epoch to match what is returned by
        // System.currentTimeMillis.

		// Double-check the license start date and end date.
		if (currentTimeMillis < m_startDate * MILLISECONDS_IN_SECOND) {
			// Both bounds are inclusive, so the license is valid at exactly the start or end
			// millisecond.
			throw ExceptionConverter
					.getInstance()
					.toSQLException(JDBCMessageKey.LICENSE_NOT_BEGUN,
							m_warningListener,
							ExceptionType.DEFAULT, getTimeString(m_startDate * MILLISECONDS_IN_SECOND));

		} else if (currentTimeMillis > m_endDate * MILLISECONDS_IN_SECOND ) {
			throw ExceptionConverter
					.getInstance()
					.toSQLException(
							JDBCMessageKey.LICENSE_EXPIRED,
							m_warningListener,
							ExceptionType.DEFAULT,
							getTimeString(m_endDate * MILLISECONDS_IN_SECOND));
		}
	}

	/**
	 * Utility method for converting multiple long value bytes to an integer
	 * value.
	 * 
	 * @param highMostByte
	 *            The high-most byte value to be converted.
	 * @param mostByte
	 *            The most byte value to be converted.
	 * @param leastByte
	 *            The least byte value to be converted.
	 * @param lowLeastByte
	 *            The low-least byte value to be converted.
	 * @return The resulting integer value.
	 */
	private long bytesToInt(final int highMostByte, final int mostByte,
			final int leastByte, final int lowLeastByte) {
		// Because + binds tighter than &, each step shifts, adds the next byte, then keeps the low
		// 32 bits. Example: (0x12, 0x34, 0x56, 0x78) gives 0x12345678. Each argument must be
		// 0..255, or it spills into the neighbouring byte.
		long result = highMostByte;

		result = (result << 8) + mostByte & 0xFFFFFFFFL;
		result = (result << 8) + leastByte & 0xFFFFFFFFL;
		result = (result << 8) + lowLeastByte & 0xFFFFFFFFL;

		return result;
	}

	/**
	 * Checks the buffer which contains the binary data. If the binary data is
	 * invalid, an exception is thrown. Otherwise, sets the class-level fields
	 * that correspond with the binary data in the license file.
	 * 
	 * @throws SQLException
	 *             If the license file is corrupted.
	 */
	private void decodeLicenseData() throws SQLException {
		// Read the license file version.
		final int v0 = m_licenseBinaryBuffer[0] & 0xFF;
		final int v1 = m_licenseBinaryBuffer[1] & 0xFF;
		final int vMagic1 = m_licenseBinaryBuffer[2] & 0xFF;
		final int vMagic2 = m_licenseBinaryBuffer[3] & 0xFF;

		// Compute the version number.
		m_version = v1 * 256;
		m_version += v0;
		// The version is v1*256 + v0 + vMagic2 - (vMagic1 + 2)*256. Example: v1 = vMagic1 + 2, v0
		// = 1 and vMagic2 = 1 give version 2. Any other result falls to the default branch.
		m_version -= (vMagic1 + 2) * 256;
		m_version += vMagic2;

		// Decode the remaining license data according to the version.
		switch (m_version) {
		case 2: {
			// Version-specific encryption keys used to format fields of the
			// binary data.
			// ///////////////
			final long key0 = 1000789342L;
			final long key1 = 1682093944L;
			final long key2 = 275097285L;
			final long key3 = 2868580444L;
			// ///////////////

			// Byte order data of the binary license file.
			// ///////////////
			final int b0 = m_licenseBinaryBuffer[4] & 0xFF;
			final int b1 = m_licenseBinaryBuffer[7] & 0xFF;
			final int b2 = m_licenseBinaryBuffer[8] & 0xFF;
			final int b3 = m_licenseBinaryBuffer[9] & 0xFF;
			final int b4 = m_licenseBinaryBuffer[10] & 0xFF;
			final int b5 = m_licenseBinaryBuffer[12] & 0xFF;
			final int b6 = m_licenseBinaryBuffer[13] & 0xFF;
			final int b7 = m_licenseBinaryBuffer[15] & 0xFF;
			final int b8 = m_licenseBinaryBuffer[18] & 0xFF;
			final int b9 = m_licenseBinaryBuffer[19] & 0xFF;
			final int b10 = m_licenseBinaryBuffer[20] & 0xFF;
			final int b11 = m_licenseBinaryBuffer[22] & 0xFF;
			final int b12 = m_licenseBinaryBuffer[23] & 0xFF;
			final int b13 = m_licenseBinaryBuffer[25] & 0xFF;
			final int b14 = m_licenseBinaryBuffer[26] & 0xFF;
			final int b15 = m_licenseBinaryBuffer[27] & 0xFF;
			// ///////////////

			// Read the binary data from the license file.

			// The order in which we read the bytes is important.
			final long licenseKey0 = bytesToInt(b0, b7, b2, b8) & 0xFFFFFFFFL;
			// Each field is built from four scattered buffer positions, most significant first.
			// Reordering the arguments changes the value.
			final long licenseKey1 = bytesToInt(b9, b1, b12, b10) & 0xFFFFFFFFL;
			m_startDate = bytesToInt(b4, b5, b15, b11) & 0xFFFFFFFFL;
			m_endDate = bytesToInt(b13, b6, b14, b3) & 0xFFFFFFFFL;

			// Decrypt data fields.
			long licenseKeyValues0 = licenseKey0 ^ key0 & 0xFFFFFFFFL;
			// Because & binds tighter than ^, each line XORs the field with the masked key. All
			// four keys already fit in 32 bits, so the results stay within 0..2^32-1.
			long licenseKeyValues1 = licenseKey1 ^ key1 & 0xFFFFFFFFL;
			m_startDate = m_startDate ^ key2 & 0xFFFFFFFFL;
			m_endDate = m_endDate ^ key3 & 0xFFFFFFFFL;

			// Obtain the license start date and end date.
			m_startDate -= licenseKeyValues0 & 0xFFFFFFFFL;
			// The start date is its field minus the first key value, and the end date is its field
			// minus the second.
			m_endDate -= licenseKeyValues1 & 0xFFFFFFFFL;
		}
			break;
		// Only version 2 is understood. Every other version is reported as a corrupted file.
		default:
			throw ExceptionConverter
					.getInstance()
					.toSQLException(
							JDBCMessageKey.LICENSE_FILE_CORRUPTED,
							m_warningListener,
							ExceptionType.DEFAULT,
							m_licenseFilePath);
		}
	}

	/**
	 * Returns a time string from the supplied time in milliseconds.
	 * 
	 * @param timeInMilliseconds
	 *            The millisecond time value.
	 * @return The formatted time string.
	 */
	private String getTimeString(long timeInMilliseconds) {
		Date date = new Date(timeInMilliseconds);
		// Uses the default locale and time zone. The output is the weekday, abbreviated month and
		// day, then day/month/two-digit year.
		SimpleDateFormat format = new SimpleDateFormat(
				"EEEE, MMM d (dd/MM/yy)");
		return format.format(date);
	}

	/**
	 * Reads the license file and throws an exception if the file cannot be
	 * located or opened.
	 * 
	 * @throws SQLException
	 *             If the license file cannot be located or opened.
	 */
	private void initializeLicenseData() throws SQLException {
		FileInputStream inStream = null;

		try {
			// A missing or unopenable file raises an IOException, reported as a read error.
			inStream = new FileInputStream(m_licenseFilePath);

			// Fills the license binary buffer with the file data.
			// Throws an exception if the file doesn't have enough data.
			if (inStream.read(m_licenseBinaryBuffer) != m_licenseBinaryBuffer.length) {
				// Only the first 28 bytes are read, so longer files are accepted. A shorter or
				// empty file (read returns -1) is reported as corrupted. This SQLException is not
				// an IOException, so the catch below leaves it unchanged.
				throw ExceptionConverter
						.getInstance()
						.toSQLException(
								JDBCMessageKey.LICENSE_FILE_CORRUPTED,
								m_warningListener,
								ExceptionType.DEFAULT,
								m_licenseFilePath);
			}
		} catch (final IOException e) {
			throw ExceptionConverter
					.getInstance()
					.toSQLException(
							JDBCMessageKey.LICENSE_READ_ERROR,
							m_warningListener,
							ExceptionType.DEFAULT,
							m_licenseFilePath);
		} finally {
			// A failure to close is ignored, so it cannot replace the read result or the exception
			// already thrown.
			try {
				if (null != inStream) {
					inStream.close();
				}
			} catch (final IOException e) {
			}
		}
	}
}
