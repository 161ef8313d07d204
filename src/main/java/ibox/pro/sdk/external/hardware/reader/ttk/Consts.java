/*
 * Groups the fixed values for talking to a TTK reader: connection settings, an overall operation
 * timeout, request and response header strings, response error codes, and the tag numbers that
 * label fields in request and response messages. The primitive and String fields are compile-time
 * constants, so Java copies them into calling classes, and changing one means recompiling the code
 * that reads it.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

/**
 * The outer class is package-private, so these nested public classes can only be reached from
 * inside this package.
 */
class Consts {

    /**
     * Declared as a long, unlike the int timeouts in Connection; the code here does not give its
     * unit.
     */
    public static final long OPERATION_TIMEOUT = 180000;

    /**
     * Holds both a path-like ADDRESS string and a numeric PORT; which of them a connection uses is
     * decided outside this class.
     */
    public static class Connection {
        public static final String ADDRESS = "/tmp/ttk";
        public static final int PORT = 62501;
        /**
         * Much shorter than TIMEOUT (50 against 15000), so it fits a wait between single bytes
         * rather than a whole exchange.
         */
        public static final int BYTE_TIMEOUT = 50;
        public static final int TIMEOUT = 15000;
    }

    public static class Communication {
        public static class Request {
            /**
             * Each request header differs from the matching Response.Header value only in its
             * second character, for example "96F2" and "97F2".
             */
            public static class Header {
                public static final String TTK2 = "96F2";
                public static final String TTK3 = "96F3";
            }

            /**
             * Most tags fit in one int, but INPUT_CODE and INPUT_DATA are two-byte arrays, so code
             * writing tags must handle both forms.
             */
            public static class Tag {
                public static final int MESSAGE_ID = 0x0001;
                public static final int ECR_NUM = 0x0002;
                public static final int ERN = 0x0003;
                public static final int TRAN_AMOUNT = 0x0004;
                public static final int TRAN_MODE = 0x0008;
                public static final int PAN = 0x0009;
                public static final int INVOICE_NUM = 0x000B;
                public static final int AUTHORIZATION_ID = 0x000C;
                public static final int ORDER_DETAILS = 0x000D;
                public static final int COMMODITY_CODE = 0x000E;
                public static final int RRN = 0x0018;
                public static final int SRV_SUBFUNC = 0x001A;
                public static final int CURRENCY = 0x001B;
                public static final int LANG = 0x001C;
                public static final int READER_CMD = 0x001D;
                public static final int LOCAL_TIME = 0x001E;
                public static final int AUTHORISATION = 0x5F00;
                public static final int EXT_ID = 0x5F01;
                public static final byte[] INPUT_CODE = {0x1F, 0x00};
                public static final byte[] INPUT_DATA = {0x1F, 0x01};
            }
        }

        public static class Response {
            /**
             * This int shares its name with the byte-array tag Response.Tag.NEXT_STATUS_TIMEOUT,
             * so the qualified name matters when either is used.
             */
            public static final int NEXT_STATUS_TIMEOUT = 30;

            public static class Header {
                public static final String TTK2 = "97F2";
                public static final String TTK3 = "97F3";
            }

            /**
             * NO_ERROR has four characters while every other code here has two, so a compare
             * against these values must not assume one fixed length.
             */
            public static class Error {
                public static final String NO_ERROR = "3030";
                public static final String JOURNAL_SYNCH_REQUIRED = "BB";
                public static final String UPDATE_REQUIRED = "UP";
                public static final String INVALID_MESSAGE = "FE";
                public static final String FAILED_TO_FIND_TRANSACTION = "NF";
                public static final String INVALID_ERN_NUM = "B4";
                public static final String SETTLEMENT_REQUIRED = "JF";
                public static final String UNAVAILABLE = "UN";
            }

            /**
             * For MESSAGE_ID, ECR_NUM, ERN, TRAN_AMOUNT, PAN, INVOICE_NUM, AUTHORIZATION_ID and
             * RRN, the response tag is the request tag plus 0x80, for example 0x0009 becomes
             * 0x0089. CURRENCY and LOCAL_TIME do not follow this.
             */
            public static class Tag {
                public static final int MESSAGE_ID = 0x0081;
                public static final int ECR_NUM = 0x0082;
                public static final int ERN = 0x0083;
                public static final int TRAN_AMOUNT = 0x0084;
                public static final int PAN = 0x0089;
                public static final int INVOICE_NUM = 0x008B;
                public static final int AUTHORIZATION_ID = 0x008C;
                public static final int DATE = 0x008D;
                public static final int TIME = 0x008E;
                public static final int ISSUER_NAME = 0x008F;
                public static final int MERCHANT_ID = 0x0090;
                public static final int INPUT_TYPE = 0x0092;
                public static final int CONDITION_CODE = 0x0093;
                public static final int VERIFICATION_METHOD = 0x0094;
                public static final int TVR = 0x0095;
                public static final int BATCH_NUM = 0x0099;
                public static final int RRN = 0x0098;
                public static final int ERROR_CODE = 0x009B;
                public static final int ERROR_MESSAGE = 0x00A0;
                public static final int APPROVE = 0x00A1;
                public static final int CASHBACK = 0x00A2;
                public static final int TERMINAL_ID = 0x009D;
                public static final int RECEIPT_PDS = 0x009E;
                /**
                 * Has the same base name as the int RECEIPT_PDS but is a separate two-byte tag
                 * with a different value.
                 */
                public static final byte[] RECEIPT_PDS_2 = {(byte)0x9F, 0x0E};
                public static final int EMV_APP_TITLE = 0x0050;
                public static final byte[] EMV_APP_ID = {(byte)0x9F, 0x06};
                public static final byte[] TRAN_CERTIFICATE = {(byte)0x9F, 0x26};
                public static final byte[] NEXT_STATUS_TIMEOUT = {0x1f, 0x7c};
                public static final int CURRENCY = 0x00C1;
                public static final int DECIMALS = 0x00C2;
                /**
                 * The DLG_INPUT tags use the second bytes 0x72 through 0x7b in a row, and 0x7c is
                 * already NEXT_STATUS_TIMEOUT, so a new 0x1f tag must not reuse any of these.
                 */
                public static final byte[] DLG_INPUT_W_ID = {0x1f, 0x72};
                public static final byte[] DLG_INPUT_MIN_L = {0x1f, 0x73};
                public static final byte[] DLG_INPUT_MAX_L = {0x1f, 0x74};
                public static final byte[] DLG_INPUT_FORMAT = {0x1f, 0x75};
                public static final byte[] DLG_INPUT_CAPTION = {0x1f, 0x76};
                public static final byte[] DLG_INPUT_TEXT = {0x1f, 0x77};
                public static final byte[] DLG_INPUT_DEFAULT = {0x1f, 0x78};
                public static final byte[] DLG_INPUT_CURRENCY = {0x1f, 0x79};
                public static final byte[] DLG_INPUT_DECIMAL = {0x1f, 0x7a};
                public static final byte[] DLG_INPUT_ITEMS = {0x1f, 0x7b};
                /**
                 * Differs from the request LOCAL_TIME value 0x001E by more than 0x80, so it cannot
                 * be derived from the request tag.
                 */
                public static final int LOCAL_TIME = 0x00CE;
            }
        }
    }
}
