package transfer

/** Told the uploadId of each upload whose file has been assembled. */
typealias TransferHandler = (String) -> Unit
