package ru.g4.phch2.parameters;

import ru.g4.phch2.error.EPhysicalChannelError;

public enum ParityCheck {

	PARITY_CHECK_NONE, PARITY_CHECK_EVEN, PARITY_CHECK_MARK, PARITY_CHECK_ODD, PARITY_CHECK_SPACE;

	public int getCode() {

		if (this == PARITY_CHECK_EVEN)
			return 2;
		else if (this == PARITY_CHECK_NONE)
			return 0;
		else if (this == PARITY_CHECK_MARK)
			return 3;
		else if (this == PARITY_CHECK_ODD)
			return 1;
		else if (this == PARITY_CHECK_SPACE)
			return 4;
		else
			throw new EPhysicalChannelError("Unknown constant");

	}

}
