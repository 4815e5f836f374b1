import java.io.IOException;
import java.io.StreamTokenizer;
import java.math.BigDecimal;

/**
 * Reads numbers from a StreamTokenizer, including those with an exponent, which the tokenizer
 * splits into a number and a word: 1.5e-3 into 1.5 and e-3, 2E+4 into 2, E, '+' and 4.
 */
public final class NumberParser {
	/**
	 * Reads the next token as a number and an exponent that follows it; the token after the
	 * number is left unread.
	 * @throws IOException if the next token is no number or the exponent is malformed
	 */
	public static double readNumber(StreamTokenizer st) throws IOException {
		if (st.nextToken() != StreamTokenizer.TT_NUMBER)
			throw new IOException("number expected");
		double value = st.nval;
		if (st.nextToken() != StreamTokenizer.TT_WORD || !st.sval.toLowerCase().startsWith("e")) {
			st.pushBack();
			return value;
		}
		String exponent = st.sval.substring(1);
		if (exponent.length() == 0) {
			if (st.nextToken() == '+')
				st.nextToken();
			if (st.ttype != StreamTokenizer.TT_NUMBER)
				throw new IOException("exponent expected");
			exponent = String.valueOf((int)st.nval);
		}
		try {
			return new BigDecimal(value).scaleByPowerOfTen(Integer.parseInt(exponent)).doubleValue();
		} catch (NumberFormatException e) {
			throw new IOException("malformed exponent " + exponent);
		}
	}
}
