/*
 * Creates and resets the app's local SQLite database. The companion object holds three kinds of
 * constants: the file name, the schema version, and the names of the tables and their columns.
 * onCreate builds 31 tables from those names and puts starting rows into several of them.
 * onUpgrade drops every one of those tables and calls onCreate again. SQLiteOpenHelper decides
 * which method runs, on the first getReadableDatabase or getWritableDatabase call: onCreate when
 * the file has version 0, onUpgrade when the stored version is below SCHEMA. Editing a column
 * string changes only the SQL written here; an existing file keeps its old columns until SCHEMA is
 * raised and onUpgrade rebuilds it.
 */
package ru.norvilio.norvilio.kassakafe.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Passes null as the CursorFactory, so queries return the framework's default cursors. Before
 * handing out a database, the helper opens or creates the file named DATABASE_NAME and compares
 * the version stored in it with SCHEMA.
 */
class DatabaseHelper(context: Context?): SQLiteOpenHelper(context, DATABASE_NAME, null, SCHEMA) {


        /**
         * Each table-name constant is followed by the column names of that table. Column strings
         * are unique only within one table: "summa" is a column in both BASKET and ORDERS, and
         * "_id" is the key of every table, which is the name Android's CursorAdapter requires.
         */
        companion object {



            /**
             * File name given to SQLiteOpenHelper, resolved inside the app's database directory.
             * Changing this string opens a new, empty database rather than renaming the existing
             * file.
             */
            private const val DATABASE_NAME = "kassa.db" // название бд
            /**
             * Stored in the file's user_version. Raising it from 46 to 47 makes the next open call
             * onUpgrade(db, 46, 47), which discards all data. Lowering it below a file's stored
             * version reaches SQLiteOpenHelper's default onDowngrade, which throws, because this
             * class does not override it.
             */
            private const val SCHEMA = 46 // версия базы данных


            /**
             * A_START and A_END are declared TIME, a type SQLite gives NUMERIC affinity. Text
             * written to them that reads as a plain number is therefore stored as a number, while
             * other text stays text.
             */
            const val ACTION= "act"

            const val A_ID="_id"
            const val A_AID="aid"
            const val A_TIP="atip"
            const val A_NAME="aname"
            const val A_START="astart" //время
            const val A_END="aend" //время
            const val A_PROCENT="aproc"
            const val A_LEVEL="alevel" // уровень акции

            /**
             * Both columns are TEXT. The column string "act" equals the ACTION table name, but no
             * foreign key is declared, so SQLite enforces no link between the two tables.
             */
            const val ACTIONPRICE= "aprice"

            const val AP_ID="_id"
            const val AP_ACT_ID="act"
            const val AP_OPTION_ID="optid" // строковый код

            /**
             * All money and quantity columns here are INTEGER. Under INTEGER affinity SQLite keeps
             * a whole-number value as an integer and stores a value with a fractional part as
             * REAL, so no rounding happens on write.
             */
            const val BASKET= "basket"

            const val B_ID="_id"
            const val B_PRODUCT="pid"
            const val B_NAME="pname"
            const val B_OPTION_ID="optid"
            const val B_OPTION="opt"
            const val B_PORTION="port"
            const val B_UNIT="unit"
            const val B_PRICE="price"
            const val B_AMOUNT="col" //кол-во
            const val B_TIME="time"
            /**
             * B_ORDER is declared TEXT, while the ORDERS table keeps its own O_ORDER as TEXT and
             * its key as INTEGER.
             */
            const val B_ORDER="ordid" //временный номер заказа
            const val B_SKLAD="sklad"
            const val B_NDS="nds"
            const val B_PRASCH="prasch"
            const val B_SRASCH="srasch"
            const val B_GTIN="gtin"
            const val B_SERIAL="serial"
            const val B_INDEX="bind" // для обед
            const val B_LINDEX="blind"
            const val B_WAITER="waiter"
            const val B_STATUS="status"
            const val B_MAKE="making"
            const val B_SUMMA = "summa" // сумма с учетом скидки
            const val B_DISCONT = "discont"
            const val B_VES = "ves"
            const val B_MARK = "mark"
            const val B_REQID = "reqid"
            const val B_REQTIME = "reqtime"

            /**
             * Dates use DATETIME (NUMERIC affinity) and money fields are INTEGER, except O_NALOG,
             * which is TEXT. O_SKIDKA ("skidka") and O_SUMSKIDKA ("sumskid") are two separate
             * columns even though their comments read alike.
             */
            const val ORDERS= "orders"

            const val O_ID="_id"
            const val O_ORDER="ordnum"
            const val O_INTERNET="inet"
            const val O_SMENA="sid" //сменна id
            const val O_BUYER="buyer" //id покупатель
            const val O_SKIDKA="skidka" // сумма скидки
            const val O_DATE="date"
            const val O_DEAD="dead"
            const val O_DEND="dend" // доставлен
            const val O_SUMM="summa"
            const val O_STATE="state"
            const val O_TIME="time" // сколько ждать
            const val O_TABLE="stol"
            const val O_GOSTI="gosti"
            const val O_WAITER="waiter"
            const val O_PAY="pay" // способ оплаты
            const val O_DELIVERY="deliv" // доставка
            const val O_SUMDELIVERY="sumdel" // цена доставки
            const val O_SUMSERVICE="sumserv" // чаевые
            const val O_SUMTIMER="sumtimer" // пенализация за время
            const val O_DELIVERER="derer" // курьер
            const val O_SUMSKIDKA="sumskid" // сумма скидки
            const val O_NALOG="nalog" // налоговая ставка

            /**
             * I_PARENT and I_ISGROUP are INTEGER. I_SKLAD, I_SALE, I_SUM and I_NALOG are TEXT, so
             * numbers written to those four columns come back as strings.
             */
            const val ITEMS= "items"

            const val I_ID="_id"
            const val I_SITE_ID="siteid" // присваивается при передачи на кухню
            const val I_PARENT="pid"
            const val I_ISGROUP="isgroup"
            const val I_POSITION="posit" // порядок
            const val I_NAME="name"
            const val I_PHOTO="photo"
            const val I_SALE="sale" // скидка
            const val I_TIME="time" // время приготовления
            const val I_SKLAD="sklad"
            const val I_UNIT="unit"
            const val I_NDS="nds"
            const val I_PRASCH="prasch"
            const val I_SRASCH="srasch"
            const val I_MAKE="make"
            const val I_AKCIS="akcis" // акциз
            const val I_COL_WROFF="colw" //кол для спис
            const val I_COL_INVENTAR="coli" //кол для инв
            const val I_SUM="isum" // итоговая сумма для списания
            const val I_NALOG="nalog" // налоговая ставка

            /**
             * OP_OPTION_ID is an INTEGER column, while the option id columns in BASKET and
             * ACTIONPRICE are TEXT. Keep the declared types in mind when comparing these columns
             * across tables.
             */
            const val OPTION= "option"

            const val OP_ID="_id"
            const val OP_PRODUCT_ID="idprod"
            const val OP_OPTION="opt"
            const val OP_OPTION_ID="optid"
            const val OP_PORTION="port"
            const val OP_PRICE="price"
            const val OP_ACTIV="activ" // активность

            /**
             * Group rows and staff rows share this table and are told apart by PE_ISGROUP, 1 or 0.
             * onCreate seeds both kinds, and its staff rows carry a PE_PARENT value.
             */
            const val PERSONAL= "personal"

            const val PE_ID="_id"
            const val PE_LOGIN="login"
            const val PE_PASSWORD="passw"
            const val PE_POST="post"
            const val PE_FNAME="fname"
            const val PE_LNAME="lname"
            const val PE_PASSPORT="pasport"
            const val PE_PHONE="phone"
            const val PE_PARENT="parent" //группа
            const val PE_ISGROUP="isgroup" // группа 1 или сотрудник 0
            const val PE_DATEREG="datereg" // дата регистрации
            const val PE_IDPERS="idpers" // id в сервере
            const val PE_OTCHET="otchet" // доступ смотреть отчеты  false
            const val PE_INN="inn"

            /**
             * Holds paired count and sum columns for each kind of cash movement. The strings
             * follow no single pattern: SM_SUM_SKIDKA is "numskid", SM_SUM_RASHOD is "numras" and
             * SM_COL_KREDIT is "cokrd". Build SQL only from these constants.
             */
            const val SMENA= "smena"

            const val SM_ID="_id"
            const val SM_NUMBER="nsmen" //номер смены
            const val SM_OPEN_DATE="odate" //дата открытия смены
            const val SM_CLOSE_DATE="cdate" // дата закрытия смены
            const val SM_OPEN_SUMM="osumm" //сумма в кассе после открытия смены
            const val SM_CLOSE_SUMM="csumm" //сумма в кассе после закрытия смены
            const val SM_KASSIR="kassir" // касир
            const val SM_COL_KASSA="colka" // общий кол при закрытии
            const val SM_SUM_KASSA="sumka" // общая сумма при закрытии
            const val SM_COL_BESNAL="colbez" // кол безнал
            const val SM_SUM_BESNAL="sumbez" // сумма карты
            const val SM_COL_SKIDKA="colskid" // кол скидок
            const val SM_SUM_SKIDKA="numskid" // сумма скидки
            const val SM_COL_VNES="colvn" // кол внесения
            const val SM_SUM_VNES="sumvn" //сумма внесения
            const val SM_COL_VIPLAT="colvip" // кол выплат
            const val SM_SUM_VIPLAT="sumvip"
            const val SM_COL_RASHOD="colras" // кол расход
            const val SM_SUM_RASHOD="numras"
            const val SM_COL_KASSA_BACK="colvoz" // кол возвратов
            const val SM_SUM_KASSA_BACK="sumvoz"
            const val SM_COL_INET="colnet" // кол в инете
            const val SM_COL_ORD="colord" // кол заказов на завтра
            const val SM_COL_KREDIT = "cokrd"
            const val SM_SUM_KREDIT = "sumkrd"
            const val SM_COL_BONUS = "colbon"
            const val SM_SUM_BONUS = "sumbon"

            /**
             * Created empty. Each row holds a staff id, a shift and open/close times in DATETIME
             * columns.
             */
            const val TABEL= "tabel"

            const val T_ID="_id"
            const val T_PERS="idpers" // сотрудник
            const val T_SMENA="smena"
            const val T_OPEN="topen" //время открытия
            const val T_CLOSE="tclose" //время закрытия

            /**
             * K_TIP is 0 or 1 according to its comment. Cash, card and credit amounts are separate
             * INTEGER columns. K_FD, K_FP, K_TRID and K_UUID are TEXT.
             */
            const val KASSA= "kassa"

            const val K_ID="_id"
            const val K_NUM="num" // Номер
            const val K_TIP="tip" //продажа 0 или возврат 1
            const val K_SMENA="smena"
            const val K_DATA="date"
            const val K_NUMDOK="numdok" // номер документа при отправки на сервер
            const val K_SUMMA_NAL="sumnal" //сумма наличными
            const val K_SUMMA_BEZNAL="sumbez" //сумма безналом
            const val K_SUMMA_KREDIT="sumkred" //сумма кредит
            const val K_SKID_SUMM="skidsum" // скидка %
            const val K_BONUS = "bonus"// спис. бонусов
            const val K_KOMMENT="komm" // коментарий для списания
            const val K_KONTRAGENT="kon"
            const val K_SUM_SDACHA="sdacha"
            const val K_FD="fd"
            const val K_FP="fp"
            const val K_FRTIME="ft"
            const val K_TRID="trid"
            const val K_UUID="uuid"

            /**
             * Seeded with a single row of zero counters and empty names. "colord" and "colnet"
             * also appear as SMENA column names, but each table has its own copy of those columns.
             */
            const val NUMERATOR= "numer"

            const val N_ID="_id"
            const val N_SMENA="smena"
            const val N_PERSONA="pers"
            const val N_KASSIR_ID="kasd" // касир текущий номер
            const val N_KASSIR_NAME="kasn" //  имя касира
            const val N_KASSIR_FNAME="fname" //  имя касира для таба
            const val N_BAS_OPEN="nopen" // номер основной смены
            const val N_NUM_BASKET="numbas" // номер корзины
            const val N_NUM_CHEK="numck" // номер чека
            const val N_NUM_VNES="vnes" // какой номер внесения
            const val N_NUM_INKAS="inkas" // какой номер инкассации
            const val N_NUM_RASHOD="rashod"
            const val N_COL_ORD_OPEN="colord" // кол заказов на завтра
            const val N_COL_INET_OPEN="colnet" //кол инет заказов
            const val N_SMENA_SELECT="ssmena"
            const val N_SELLER_SELECT="sseller"
            const val N_MOOVER_SELECT="moover"

            /**
             * Uses KL_PARENT_ID and KL_ISGROUP the way PERSONAL uses PE_PARENT and PE_ISGROUP.
             * onCreate inserts four rows with explicit _id values.
             */
            const val KLIENTS= "klient"

            const val KL_ID="_id"
            const val KL_NAME="klname" // наименование
            const val KL_ADDRESS="addr" // адрес
            const val KL_PHONE="phone" // телефон
            const val KL_PARENT_ID="inid" // группа
            const val KL_ISGROUP="isgr" // это группа
            const val KL_DATE_REG="date" // дата регистрации
            const val KL_SKIDKA_ID="skid"
            const val KL_BONUS="bonus" // сумма бонусов
            const val KL_KID="kid"

            /**
             * SK_VID and SK_LEV list their meaning as 1 or 2 in the comments, while the single
             * seed row uses 0 in both columns.
             */
            const val SKIDKA="skidka"
            const val SK_ID="_id"
            const val SK_SID="sid" // id
            const val SK_NAME="name"
            const val SK_VID="vid" // вид скидки 1-процент, 2-сумма
            const val SK_COL="col" // кол
            const val SK_LEV="lev" // уровень 1-скидка, 2-наценка
            const val SK_POST="post" // для роли

            /**
             * Shares the "lev", "col" and "vid" column strings with SKIDKA. M_ALW is TEXT because
             * SQLite has no boolean type, and the seed row stores the string 'True' there.
             */
            const val MARKUP="markup"
            const val M_ID="_id"
            const val M_MID="mid" // id
            const val M_NAME="name"
            const val M_LEV="lev" // уровень 1-скидка, 2-наценка
            const val M_TIP="tip" // тип 1-общая, 2-по сумме, 3-по кол-ву, 4 - доставка  оплате и т.д
            const val M_VID="vid" // вид имеет ли доступ наценка-скидка false SK_POST= 2 (0+2) :  01, 10, 11
            const val M_ALW="alw"
            const val M_COL="col" // комплект кол если count 2



            /**
             * No seed row is inserted. A new or just-upgraded database therefore has an empty
             * settings table, and any read must handle a query that returns zero rows.
             */
            const val SETTS= "sets"

            const val S_ID="_id"
            const val S_NAME="sename"
            const val S_PHONE="phone"
            const val S_BODY="body"
            const val S_CODE="code"
            const val S_CID="cid"
            const val S_CNAME="cname"
            const val S_CTYPE="ctype"
            const val S_ADDRESS="addr"
            const val S_PRINTER="print"
            const val S_BANNER="bann"
            const val S_FOOTER="foot"
            const val S_TABLE="tabl"
            const val S_WAITER="wait"
            const val S_DELIVERY="deliv" // режим преезд или доставка
            const val S_COLUMNS="stolb" // печать колонок
            const val S_NALOG="nalog"
            const val S_OOOIP="oooip" // чей чек
            const val S_INN="inn"
            const val S_KKMPRINT="kkmprint" // печатать ли из организации
            const val S_ROUTFR="routfr" // выходной интерфейс Вывод драйвера на ФР
            const val S_STAT="stat" // режим работы 0 - обычный, 1- фастфуд, 2 - салон, 3 - только печать, 4 только отправка
            const val S_COOKIP="cookip" // ip адрес кухни
            const val S_SKLAD="sklad" // для режима 3 и 4 склад
            const val S_SCHET="schet" // для режима когда выдается счет
            const val S_TCLOGIN="tlog" // логин пароль
            const val S_TCPASSW="tpas"
            const val S_CRPT="crpt"

            /**
             * C_STATUS values 0, 1 and 2 follow the comment on that constant. C_PRINT is an
             * INTEGER flag.
             */
            const val CHUT="chut" // для задач для персонала

            const val C_ID="_id"
            const val C_INDEX="ind" //индекс отправителя
            const val C_ORD_ID="ordid"
            const val C_NAME="chname"
            const val C_TIP="tip"
            const val C_TEXT="text"
            const val C_DATE="date"
            const val C_STATUS="status" // когда доставлено 0 , когда выполнено 1,  проверки 2,
            const val C_PAY="pay" // способ оплаты
            const val C_DELIVERY="deliv" // доставка
            const val C_PRINT="prn" // печатать ли

            /**
             * E_INTERFECE, E_ADDRESS and E_PORT are TEXT, so the port is read back as a string and
             * needs converting before use as a number.
             */
            const val EQUIPMENT="equipment" // оборудование

            const val E_ID="_id"
            const val E_INDEX="ind"
            const val E_TIP="tip" // 0 - принтер кассовый, 1 бумажный
            const val E_NAME="eqname"
            const val E_INTERFECE="interf"
            const val E_ADDRESS="addr"
            const val E_PORT="port"
            const val E_SKLAD="sklad"

            /**
             * Seeded with one row whose stamp is '0'.
             */
            const val TIMESTAMP="tstamp" // время обновления бд

            const val TM_ID="_id"
            const val TM_STAMP="stamp"

            /**
             * Created empty. Each row ties a shift number to a product id with four INTEGER
             * quantities.
             */
            const val SMENAPROD="smenaprod" // кассовая смена

            const val SP_ID="_id"
            const val SP_SMENA="smena" // номер касовой смены
            const val SP_IDPROD="prod" // id продукта
            const val SP_OPEN="spopen"
            const val SP_CLOSE="spclose"
            const val SP_IN="spin" // приход прошлый день
            const val SP_OUT="spout"

            /**
             * RM_RID is the number passed on, according to its comment. It is separate from the
             * auto-assigned _id.
             */
            const val ROOM="room"
            const val RM_ID="_id"
            const val RM_NAME="rname"
            const val RM_NUM_TABLES="numtable"
            const val RM_NUM_COL_TABLES="numcol"
            const val RM_RID="rid" // передаваемый номер

            /**
             * BC_CODE is TEXT. TEXT keeps leading zeros in a code such as '0123', which an INTEGER
             * column would turn into 123.
             */
            const val BARCODE="bcode"
            const val BC_ID="_id"
            const val BC_OPTION_ID="optid"
            const val BC_CODE="code"

            /**
             * All five data columns are TEXT. The CREATE statement lists KK_WWW before KK_FN, and
             * that order has no effect on code that reads by column name.
             */
            const val KKM="kkm"
            const val KK_ID="_id"
            const val KK_ZN="zn"
            const val KK_REG="reg"
            const val KK_OFD="ofd"
            const val KK_FN="fn"
            const val KK_WWW="www"

             /**
              * SR_BAL and SR_DATEDOC are TEXT, while document counts and sums are INTEGER.
              */
             const val SELLERS="sellers"
             const val SR_ID="_id"
             const val SR_SID="sid"
             const val SR_NAME="sname"
             const val SR_PHONE="sphone"
             const val SR_NUMDOC="numdoc"
             const val SR_DATEDOC="datedoc"
             const val SR_BAL="bal"
             const val SR_NDS="nds"
             const val SR_DOC="doc"
             const val SR_SUMDOC="sumdoc"
             const val SR_SUMZAK="sumzak"

             /**
              * onCreate seeds three rows, and in a fresh table SL_SID equals _id for each of them.
              */
             const val SKLAD="sklad"
             const val SL_ID="_id"
             const val SL_SID="sid"
             const val SL_NAME="sname"
             const val SL_TERM="term"
             const val SL_PRINT="print"
             const val SL_MLIST="mlist"

             /**
              * SLP_RDATE is DATETIME. All other non-key columns except SLP_NAME are INTEGER.
              */
             const val SELPRICE="selprice"
            const val SLP_ID="_id"
            const val SLP_SID="sid"
            const val SLP_PID="pid"
            const val SLP_NAME="spname"
            const val SLP_PRICE="sprice"
            const val SLP_PRICECOL="spricecol"
            const val SLP_COL="scol"
            const val SLP_SUMMA="ssumma"
            const val SLP_PROD="sprod"
            const val SLP_RDATE="rdate"
            const val SLP_ZAKAZ="zakaz"

            /**
             * Created empty. Holds an id, a name and a phone string.
             */
            const val MOOVER="moover"
            const val MV_ID="_id"
            const val MV_MID="mid"
            const val MV_NAME="mname"
            const val MV_PHONE="mphone"

            /**
             * MI_MID maps to the column string "sid", not "mid".
             */
            const val MITEM="mitem"
            const val MI_ID="_id"
            const val MI_MID="sid"
            const val MI_NAME="mname"
            const val MI_COL="mcol"
            const val MI_PID="pid"

            /**
             * MK_PID uses the string "idprod", the same one OP_PRODUCT_ID uses in OPTION. MK_IN
             * and MK_SELL are DATETIME.
             */
            const val MARK="mark"
            const val MK_ID="_id"
            const val MK_PID="idprod"
            const val MK_GTIN="gtin"
            const val MK_SERIAL="serial"
            const val MK_IN="idate"
            const val MK_SELL="sdate"

            /**
             * The constant is PLAN, but the table it names is "payplan". P_VID is TEXT.
             */
            const val PLAN="payplan"
            const val P_ID="_id"
            const val P_PID="pid"
            const val P_IDPERS="idpers"
            const val P_SUM="sum"
            const val P_VID="vid"// за день, неделю, месяц

        /**
         * Created empty, with an INTEGER product id and an INTEGER count.
         */
        const val ENDDATES="enddates"
        const val EN_ID="_id"
        const val EN_PID="pid"
        const val EN_COL="col"

        /**
         * The table string "crpt" also names a SETTS column through S_CRPT. CR_TIME ("time1") and
         * CR_TIME_BLOCK ("time2") are TEXT.
         */
        const val CRPT="crpt"
        const val CR_ID="_id"
        const val CR_URL="url"
        const val CR_TIME="time1"
        const val CR_LIVE="live"
        const val CR_BLOCK="blk"
        const val CR_TIME_BLOCK="time2"
        const val CR_RANG="rang"
        }

        /**
         * SQLiteOpenHelper calls this when the file's version is 0, and onUpgrade calls it again
         * after the drops. The framework wraps the call in a transaction, so one failing statement
         * rolls back every table and seed row and leaves the version unwritten.
         */
        override fun onCreate(db: SQLiteDatabase) {
        // No CREATE TABLE here uses IF NOT EXISTS. Every table must therefore be dropped in
        // onUpgrade before this method runs again; otherwise the statement throws because the
        // table already exists.
        db.execSQL("CREATE TABLE $ACTION ($A_ID INTEGER PRIMARY KEY AUTOINCREMENT,$A_AID TEXT, $A_TIP TEXT, " +
                "$A_NAME TEXT, $A_START TIME, $A_END TIME, $A_PROCENT INTEGER, $A_LEVEL INTEGER); ")

        // The column order in a CREATE does not have to follow the order of the constants, because
        // every seed insert below names its columns explicitly.
        db.execSQL("CREATE TABLE $ACTIONPRICE ($AP_ID INTEGER PRIMARY KEY AUTOINCREMENT,$AP_ACT_ID TEXT, $AP_OPTION_ID TEXT); ")


        // The widest table here. A column added to BASKET needs a constant and an entry in this
        // string; existing files get it only after a SCHEMA increase.
        db.execSQL("CREATE TABLE $BASKET ($B_ID INTEGER PRIMARY KEY AUTOINCREMENT,$B_PRODUCT TEXT, " +
                "$B_NAME TEXT, $B_OPTION_ID TEXT, $B_OPTION TEXT, $B_PORTION INTEGER, $B_UNIT TEXT, $B_PRICE " +
                "INTEGER, $B_AMOUNT INTEGER,$B_TIME INTEGER, $B_ORDER TEXT, $B_SKLAD INTEGER, $B_NDS INTEGER, " +
                "$B_PRASCH INTEGER, $B_SRASCH INTEGER, $B_GTIN TEXT, $B_SERIAL TEXT, $B_INDEX INTEGER, $B_LINDEX INTEGER, " +
                "$B_WAITER TEXT, $B_STATUS INTEGER, $B_MAKE TEXT, $B_SUMMA INTEGER, $B_DISCONT INTEGER, $B_VES INTEGER, $B_MARK TEXT," +
                " $B_REQID TEXT, $B_REQTIME TEXT); ")


        // O_DATE, O_DEAD and O_DEND are DATETIME, so SQLite applies NUMERIC affinity to values
        // written there.
        db.execSQL("CREATE TABLE $ORDERS ($O_ID INTEGER PRIMARY KEY AUTOINCREMENT,$O_ORDER TEXT, $O_INTERNET INTEGER, $O_SMENA INTEGER, " +
                "$O_BUYER INTEGER, $O_SKIDKA INTEGER, $O_DATE DATETIME, $O_DEAD DATETIME, $O_DEND DATETIME, $O_SUMM INTEGER, " +
                "$O_STATE INTEGER, $O_TIME INTEGER, $O_TABLE INTEGER, $O_GOSTI INTEGER, $O_WAITER INTEGER, $O_PAY INTEGER, $O_DELIVERY INTEGER, " +
                "$O_SUMDELIVERY INTEGER, $O_SUMSERVICE INTEGER, $O_SUMTIMER INTEGER, $O_DELIVERER INTEGER, $O_SUMSKIDKA INTEGER," +
                " $O_NALOG TEXT); ")

        // I_SITE_ID is INTEGER while I_SALE and I_AKCIS are TEXT.
        db.execSQL("CREATE TABLE $ITEMS ($I_ID INTEGER PRIMARY KEY AUTOINCREMENT,$I_SITE_ID INTEGER, $I_PARENT INTEGER, $I_ISGROUP INTEGER, " +
                "$I_POSITION INTEGER, $I_NAME TEXT, $I_PHOTO TEXT, $I_SALE TEXT, $I_TIME INTEGER, $I_SKLAD TEXT, " +
                "$I_UNIT TEXT, $I_NDS INTEGER, $I_PRASCH INTEGER, $I_SRASCH INTEGER, $I_MAKE TEXT, $I_AKCIS TEXT, $I_COL_WROFF INTEGER," +
                " $I_COL_INVENTAR INTEGER, $I_SUM TEXT, $I_NALOG TEXT); ")

        // OP_ACTIV is an INTEGER column, and nothing is seeded into OPTION.
        db.execSQL("CREATE TABLE $OPTION ($OP_ID INTEGER PRIMARY KEY AUTOINCREMENT,$OP_PRODUCT_ID INTEGER, $OP_OPTION TEXT, $OP_OPTION_ID INTEGER, $OP_PORTION INTEGER, $OP_PRICE INTEGER, $OP_ACTIV INTEGER); ")

        // In the fresh table the five inserts below receive _id 1 to 5 in order. Their PE_IDPERS
        // values are also 1 to 5, so _id and PE_IDPERS match for every seed row.
        db.execSQL("CREATE TABLE $PERSONAL ($PE_ID INTEGER PRIMARY KEY AUTOINCREMENT,$PE_LOGIN TEXT, $PE_PASSWORD TEXT, $PE_POST TEXT, $PE_FNAME TEXT, $PE_LNAME TEXT, $PE_PASSPORT INTEGER, $PE_PHONE TEXT, $PE_PARENT INTEGER, $PE_ISGROUP INTEGER, $PE_DATEREG DATETIME, $PE_IDPERS INTEGER, $PE_OTCHET TEXT, $PE_INN TEXT); ")
        // A group row: PE_ISGROUP 1, PE_PARENT 0, and the name of the staff group in PE_FNAME,
        // with every other text column empty.
        db.execSQL("INSERT INTO $PERSONAL ($PE_LOGIN, $PE_PASSWORD, $PE_POST, $PE_FNAME, $PE_LNAME, $PE_PASSPORT, $PE_PHONE, $PE_PARENT," +
                " $PE_ISGROUP, $PE_DATEREG, $PE_IDPERS, $PE_OTCHET, $PE_INN) VALUES ('', '', '', 'Сотрудники', '', 0, '', 0, 1, '2018-01-01 00:00:00', 1, '', '');")
        // Second group row, holding the suppliers group name, with _id 2 and PE_IDPERS 2.
        db.execSQL("INSERT INTO $PERSONAL ($PE_LOGIN, $PE_PASSWORD, $PE_POST, $PE_FNAME, $PE_LNAME, $PE_PASSPORT, $PE_PHONE, $PE_PARENT," +
                " $PE_ISGROUP, $PE_DATEREG, $PE_IDPERS, $PE_OTCHET, $PE_INN) VALUES ('', '', '', 'Поставщики', '', 0, '', 0, 1, '2018-01-01 00:00:00', 2, '', '');")
        // Third group row, holding the buyers group name, with _id 3 and PE_IDPERS 3.
        db.execSQL("INSERT INTO $PERSONAL ($PE_LOGIN, $PE_PASSWORD, $PE_POST, $PE_FNAME, $PE_LNAME, $PE_PASSPORT, $PE_PHONE, $PE_PARENT," +
                " $PE_ISGROUP, $PE_DATEREG, $PE_IDPERS, $PE_OTCHET, $PE_INN) VALUES ('', '', '', 'Покупатели', '', 0, '', 0, 1, '2018-01-01 00:00:00', 3, '', '');")
        // A staff row with PE_ISGROUP 0, PE_POST '11' and PE_PARENT 0. PE_OTCHET holds the text
        // 'False' because that column is TEXT.
        db.execSQL("INSERT INTO $PERSONAL ($PE_LOGIN, $PE_PASSWORD, $PE_POST, $PE_FNAME, $PE_LNAME, $PE_PASSPORT, $PE_PHONE, $PE_PARENT," +
                " $PE_ISGROUP, $PE_DATEREG, $PE_IDPERS, $PE_OTCHET, $PE_INN) VALUES ('Администратор', '81dc9bdb52d04dc20036dbd8313ed055', '11'" +
                ", 'Администратор', 'Менеджер', 0, '+78000000000', 0, 0, '2020-01-01 00:00:00', 4, 'False', '');")
        // A staff row with PE_POST '1' and PE_PARENT 1, which equals both the _id and the
        // PE_IDPERS of the first group row. It stores the same PE_PASSWORD value as the row above.
        db.execSQL("INSERT INTO $PERSONAL ($PE_LOGIN, $PE_PASSWORD, $PE_POST, $PE_FNAME, $PE_LNAME, $PE_PASSPORT, $PE_PHONE, $PE_PARENT," +
                " $PE_ISGROUP, $PE_DATEREG, $PE_IDPERS, $PE_OTCHET, $PE_INN) VALUES ('Кассир 1234', '81dc9bdb52d04dc20036dbd8313ed055', '1'" +
                ", 'Кассир', 'Сидоров', 0, '+78000000001', 1, 0, '2020-01-01 00:00:00', 5, 'False', '');")

        // Every counter and sum is INTEGER. SM_OPEN_DATE and SM_CLOSE_DATE are DATETIME.
        db.execSQL("CREATE TABLE $SMENA ($SM_ID INTEGER PRIMARY KEY AUTOINCREMENT,$SM_NUMBER INTEGER, $SM_OPEN_DATE DATETIME, " +
                "$SM_CLOSE_DATE DATETIME, $SM_OPEN_SUMM INTEGER, $SM_CLOSE_SUMM INTEGER, $SM_KASSIR INTEGER, $SM_COL_KASSA INTEGER, " +
                "$SM_SUM_KASSA INTEGER, $SM_COL_BESNAL INTEGER, $SM_SUM_BESNAL INTEGER, $SM_COL_SKIDKA INTEGER, $SM_SUM_SKIDKA INTEGER, $SM_COL_VNES INTEGER," +
                " $SM_SUM_VNES INTEGER, $SM_COL_VIPLAT INTEGER, $SM_SUM_VIPLAT INTEGER, $SM_COL_RASHOD INTEGER, $SM_SUM_RASHOD INTEGER," +
                " $SM_COL_KASSA_BACK INTEGER, $SM_SUM_KASSA_BACK INTEGER, $SM_COL_INET INTEGER, $SM_COL_ORD INTEGER, $SM_COL_KREDIT INTEGER, $SM_SUM_KREDIT INTEGER," +
                " $SM_COL_BONUS INTEGER, $SM_SUM_BONUS INTEGER); ")
        // Seeds shift row _id 1 with number 0 and all counters 0. The dates are written as '0',
        // which NUMERIC affinity stores as the integer 0. The column list and the VALUES list must
        // stay the same length when a column is added, or execSQL throws and onCreate fails.
        db.execSQL("INSERT INTO $SMENA ($SM_NUMBER, $SM_OPEN_DATE, $SM_CLOSE_DATE, $SM_OPEN_SUMM, $SM_CLOSE_SUMM, " +
                "$SM_KASSIR, $SM_COL_KASSA, $SM_SUM_KASSA, $SM_COL_BESNAL, $SM_SUM_BESNAL, " +
                "$SM_COL_SKIDKA, $SM_SUM_SKIDKA, $SM_COL_VNES, $SM_SUM_VNES, $SM_COL_VIPLAT, $SM_SUM_VIPLAT, $SM_COL_RASHOD, " +
                "$SM_SUM_RASHOD, $SM_COL_KASSA_BACK, $SM_SUM_KASSA_BACK, $SM_COL_INET, $SM_COL_ORD," +
                " $SM_COL_KREDIT, $SM_SUM_KREDIT, $SM_COL_BONUS, $SM_SUM_BONUS) VALUES (0,'0','0',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);")

        // K_FRTIME and K_DATA are DATETIME, and K_NUMDOK is TEXT.
        db.execSQL("CREATE TABLE $KASSA ($K_ID INTEGER PRIMARY KEY AUTOINCREMENT,$K_NUM INTEGER, $K_SMENA INTEGER, $K_DATA DATETIME, " +
                "$K_TIP INTEGER, $K_NUMDOK TEXT, $K_SUMMA_NAL INTEGER, $K_SUMMA_BEZNAL INTEGER, $K_SKID_SUMM INTEGER, $K_KOMMENT TEXT, " +
                "$K_KONTRAGENT INTEGER, $K_SUM_SDACHA INTEGER, $K_FD TEXT, $K_FP TEXT, $K_FRTIME DATETIME, $K_TRID TEXT," +
                " $K_SUMMA_KREDIT INTEGER, $K_UUID TEXT, $K_BONUS INTEGER); ")
        // Seeds a single KASSA row, _id 1, with K_KONTRAGENT 1 and every amount 0. The empty
        // strings in K_DATA and K_FRTIME do not read as numbers, so they stay text under NUMERIC
        // affinity.
        db.execSQL("INSERT INTO $KASSA ($K_NUM, $K_SMENA, $K_DATA, $K_TIP, $K_NUMDOK, $K_SUMMA_NAL," +
                " $K_SUMMA_BEZNAL, $K_SKID_SUMM, $K_KOMMENT, $K_KONTRAGENT, $K_SUM_SDACHA, $K_FD, $K_FP, $K_FRTIME, $K_TRID, $K_SUMMA_KREDIT, $K_UUID, $K_BONUS) VALUES (0, 0, '', 0, '0', 0, 0, 0, '', 1, 0,'','','','', 0, '', 0);")


        // SK_POST is INTEGER here, while PE_POST in PERSONAL is TEXT.
        db.execSQL("CREATE TABLE $SKIDKA ($SK_ID INTEGER PRIMARY KEY AUTOINCREMENT,$SK_SID INTEGER, $SK_NAME TEXT, $SK_VID INTEGER, $SK_COL INTEGER, $SK_LEV INTEGER, $SK_POST INTEGER); ")
        // The single seed row, _id 1, is named with the word for "none" and has every numeric
        // field 0.
        db.execSQL("INSERT INTO $SKIDKA ($SK_SID, $SK_NAME, $SK_VID, $SK_COL, $SK_LEV, $SK_POST) VALUES (0,'нет', 0, 0, 0, 0);")


        // M_COL and M_LEV are INTEGER. M_ALW is the only TEXT setting column.
        db.execSQL("CREATE TABLE $MARKUP ($M_ID INTEGER PRIMARY KEY AUTOINCREMENT,$M_MID INTEGER, $M_NAME TEXT, $M_TIP INTEGER, $M_VID INTEGER, $M_COL INTEGER, $M_LEV INTEGER, $M_ALW TEXT); ")
        // Seed row _id 1, named "none", with every numeric field 0 and M_ALW set to the string
        // 'True'.
        db.execSQL("INSERT INTO $MARKUP ($M_MID, $M_NAME, $M_TIP, $M_VID, $M_COL, $M_LEV, $M_ALW) VALUES (0,'нет', 0, 0, 0, 0, 'True');")


        // N_BAS_OPEN is TEXT even though the other numbering columns are INTEGER.
        db.execSQL("CREATE TABLE $NUMERATOR ($N_ID INTEGER PRIMARY KEY AUTOINCREMENT,$N_SMENA INTEGER, $N_PERSONA INTEGER, $N_KASSIR_ID INTEGER, $N_KASSIR_NAME TEXT, $N_BAS_OPEN TEXT, $N_NUM_BASKET INTEGER, $N_NUM_CHEK INTEGER, $N_NUM_VNES INTEGER, $N_NUM_INKAS INTEGER, $N_NUM_RASHOD INTEGER, $N_COL_INET_OPEN INTEGER, $N_COL_ORD_OPEN INTEGER, $N_KASSIR_FNAME TEXT, $N_SMENA_SELECT INTEGER, $N_SELLER_SELECT INTEGER, $N_MOOVER_SELECT INTEGER); ")
        // Inserts the only NUMERATOR row, _id 1, with zero counters and empty cashier names.
        db.execSQL("INSERT INTO $NUMERATOR ($N_SMENA, $N_PERSONA, $N_KASSIR_ID, $N_KASSIR_NAME, $N_BAS_OPEN, $N_NUM_BASKET, $N_NUM_CHEK, $N_NUM_VNES, $N_NUM_INKAS," +
                " $N_NUM_RASHOD, $N_COL_INET_OPEN, $N_COL_ORD_OPEN, $N_KASSIR_FNAME, $N_SMENA_SELECT, $N_SELLER_SELECT, $N_MOOVER_SELECT) VALUES (0, 0, 0, '', '', 0, 0, 0, 0, 0, 0, 0, '',0, 0, 0);")

        // KL_BONUS and KL_KID are INTEGER. KL_DATE_REG is DATETIME.
        db.execSQL("CREATE TABLE $KLIENTS ($KL_ID INTEGER PRIMARY KEY AUTOINCREMENT,$KL_NAME TEXT, $KL_PHONE TEXT, $KL_PARENT_ID INTEGER," +
                " $KL_ISGROUP INTEGER, $KL_SKIDKA_ID INTEGER, $KL_DATE_REG DATETIME, $KL_ADDRESS TEXT, $KL_KID INTEGER, $KL_BONUS INTEGER); ")
        // AUTOINCREMENT accepts an explicit _id of 0. Ids 0, 2, 3 and 4 are inserted and 1 is left
        // out. Because AUTOINCREMENT continues past the largest id used, the first client row
        // added without an _id gets 5, and id 1 is never handed out automatically.
        db.execSQL("INSERT INTO $KLIENTS (_id, $KL_NAME, $KL_PHONE, $KL_PARENT_ID, $KL_ISGROUP, $KL_SKIDKA_ID, $KL_DATE_REG, $KL_ADDRESS, $KL_KID, $KL_BONUS) VALUES (0, '--', '', 0, 0, 0, '', '', 0, 0);")
        // This row and the next two are group rows (KL_ISGROUP 1, KL_PARENT_ID 0), named for
        // staff, internet and buyers.
        db.execSQL("INSERT INTO $KLIENTS (_id, $KL_NAME, $KL_PHONE, $KL_PARENT_ID, $KL_ISGROUP, $KL_SKIDKA_ID, $KL_DATE_REG, $KL_ADDRESS, $KL_KID, $KL_BONUS) VALUES (2, 'сотрудники', '', 0, 1, 0, '', '', 0, 0);")
        db.execSQL("INSERT INTO $KLIENTS (_id, $KL_NAME, $KL_PHONE, $KL_PARENT_ID, $KL_ISGROUP, $KL_SKIDKA_ID, $KL_DATE_REG, $KL_ADDRESS, $KL_KID, $KL_BONUS) VALUES (3, 'интернет', '', 0, 1, 0, '', '', 0, 0);")
        db.execSQL("INSERT INTO $KLIENTS (_id, $KL_NAME, $KL_PHONE, $KL_PARENT_ID, $KL_ISGROUP, $KL_SKIDKA_ID, $KL_DATE_REG, $KL_ADDRESS, $KL_KID, $KL_BONUS) VALUES (4, 'покупатели', '', 0, 1, 0, '', '', 0, 0);")



        // S_PRINTER, S_STAT and S_SKLAD are INTEGER. S_KKMPRINT, S_COOKIP and the login fields are
        // TEXT.
        db.execSQL("CREATE TABLE $SETTS ($S_ID INTEGER PRIMARY KEY AUTOINCREMENT,$S_NAME TEXT, $S_PHONE TEXT, $S_BODY TEXT," +
                " $S_CODE TEXT, $S_CID TEXT, $S_CNAME TEXT, $S_CTYPE TEXT, $S_ADDRESS TEXT, $S_PRINTER INTEGER, $S_BANNER TEXT, " +
                "$S_FOOTER TEXT, $S_TABLE INTEGER, $S_WAITER INTEGER, $S_DELIVERY INTEGER, $S_COLUMNS INTEGER, $S_NALOG INTEGER," +
                " $S_OOOIP TEXT, $S_INN TEXT, $S_ROUTFR INTEGER, $S_KKMPRINT TEXT, $S_STAT INTEGER, $S_COOKIP TEXT, $S_SKLAD INTEGER," +
                " $S_SCHET INTEGER, $S_TCLOGIN TEXT, $S_TCPASSW TEXT, $S_CRPT TEXT);")

        // C_ORD_ID is TEXT, like B_ORDER in BASKET.
        db.execSQL("CREATE TABLE $CHUT ($C_ID INTEGER PRIMARY KEY AUTOINCREMENT,$C_INDEX INTEGER, $C_ORD_ID TEXT, $C_NAME TEXT, " +
                "$C_TIP INTEGER, $C_TEXT TEXT, $C_DATE DATETIME, $C_STATUS INTEGER, $C_PAY INTEGER, $C_DELIVERY INTEGER, $C_PRINT INTEGER); ")


        // E_TIP is INTEGER, and E_SKLAD stores a store number as INTEGER.
        db.execSQL("CREATE TABLE $EQUIPMENT ($E_ID INTEGER PRIMARY KEY AUTOINCREMENT,$E_INDEX INTEGER, $E_TIP INTEGER, $E_NAME TEXT, " +
                "$E_INTERFECE TEXT, $E_ADDRESS TEXT, $E_PORT TEXT, $E_SKLAD INTEGER); ")
        // Seeds one printer row with E_TIP 0 and E_SKLAD 3. In a fresh database, 3 is both the _id
        // and the SL_SID of the third SKLAD seed row.
        db.execSQL("INSERT INTO $EQUIPMENT ($E_INDEX, $E_TIP, $E_NAME, $E_INTERFECE, $E_ADDRESS, $E_PORT, $E_SKLAD) VALUES (1, 0, 'принтер', '0','192.168.1.10','9100', 3);")


        // All quantity columns are INTEGER, and no row is seeded.
        db.execSQL("CREATE TABLE $SMENAPROD ($SP_ID INTEGER PRIMARY KEY AUTOINCREMENT,$SP_SMENA INTEGER, $SP_IDPROD INTEGER, " +
                "$SP_OPEN INTEGER, $SP_CLOSE INTEGER, $SP_IN INTEGER, $SP_OUT INTEGER); ")

        // SL_TERM and SL_PRINT are INTEGER flags. SL_MLIST is TEXT.
        db.execSQL("CREATE TABLE $SKLAD ($SL_ID INTEGER PRIMARY KEY AUTOINCREMENT,$SL_NAME TEXT, $SL_PRINT INTEGER, $SL_SID INTEGER, $SL_TERM INTEGER, $SL_MLIST TEXT); ")
        // The three rows get _id 1, 2 and 3 with SL_SID 1, 2 and 3. The first has print 0; the
        // second and third have print 1. Only the second has SL_TERM 1.
        db.execSQL("INSERT INTO $SKLAD ($SL_NAME, $SL_PRINT, $SL_SID, $SL_TERM, $SL_MLIST) VALUES ('Склад', 0, 1, 0, '');")
        db.execSQL("INSERT INTO $SKLAD ($SL_NAME, $SL_PRINT, $SL_SID, $SL_TERM, $SL_MLIST) VALUES ('Кухня', 1, 2, 1, '');")
        db.execSQL("INSERT INTO $SKLAD ($SL_NAME, $SL_PRINT, $SL_SID, $SL_TERM, $SL_MLIST) VALUES ('Бар', 1, 3, 0, '');")


        // RM_NUM_TABLES and RM_NUM_COL_TABLES are separate INTEGER settings per room.
        db.execSQL("CREATE TABLE $ROOM ($RM_ID INTEGER PRIMARY KEY AUTOINCREMENT,$RM_NAME TEXT, $RM_NUM_TABLES INTEGER, $RM_NUM_COL_TABLES INTEGER, $RM_RID INTEGER); ")
        // One room with RM_NUM_TABLES 10, RM_NUM_COL_TABLES 5 and RM_RID 1.
        db.execSQL("INSERT INTO $ROOM ($RM_NAME, $RM_NUM_TABLES, $RM_NUM_COL_TABLES, $RM_RID) VALUES ('Зал', 10, 5, 1);")

        // BC_OPTION_ID is INTEGER, matching OP_OPTION_ID in OPTION.
        db.execSQL("CREATE TABLE $BARCODE ($BC_ID INTEGER PRIMARY KEY AUTOINCREMENT,$BC_OPTION_ID INTEGER, $BC_CODE TEXT); ")

        // TM_STAMP is DATETIME, so it has NUMERIC affinity.
        db.execSQL("CREATE TABLE $TIMESTAMP ($TM_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TM_STAMP DATETIME); ")
        // The text '0' reads as an integer, so NUMERIC affinity stores it as the number 0 rather
        // than as a string.
        db.execSQL("INSERT INTO $TIMESTAMP ($TM_STAMP) VALUES ('0');")

        // Created empty, so code reading KKM must handle zero rows.
        db.execSQL("CREATE TABLE $KKM ($KK_ID INTEGER PRIMARY KEY AUTOINCREMENT,$KK_ZN TEXT, $KK_REG TEXT, $KK_OFD TEXT, $KK_WWW TEXT, $KK_FN TEXT); ")

            // T_OPEN and T_CLOSE are DATETIME.
            db.execSQL("CREATE TABLE $TABEL ($T_ID INTEGER PRIMARY KEY AUTOINCREMENT,$T_PERS INTEGER, $T_SMENA INTEGER," +
                    " $T_OPEN DATETIME, $T_CLOSE DATETIME); ")

            // SR_NDS and SR_DOC are INTEGER, while SR_NUMDOC and SR_DATEDOC are TEXT.
            db.execSQL("CREATE TABLE $SELLERS ($SR_ID INTEGER PRIMARY KEY AUTOINCREMENT,$SR_SID INTEGER, $SR_NAME TEXT," +
                    " $SR_PHONE TEXT, $SR_NUMDOC TEXT, $SR_DATEDOC TEXT, $SR_BAL TEXT, $SR_NDS INTEGER, $SR_DOC INTEGER, $SR_SUMDOC INTEGER, $SR_SUMZAK INTEGER); ")

            // SLP_PRICE and SLP_PRICECOL are separate INTEGER columns.
            db.execSQL("CREATE TABLE $SELPRICE ($SLP_ID INTEGER PRIMARY KEY AUTOINCREMENT,$SLP_SID INTEGER, $SLP_PID INTEGER," +
                    " $SLP_NAME TEXT, $SLP_PRICE INTEGER, $SLP_PRICECOL INTEGER, $SLP_COL INTEGER, $SLP_SUMMA INTEGER," +
                    " $SLP_PROD INTEGER, $SLP_RDATE DATETIME, $SLP_ZAKAZ INTEGER); ")

            // Created empty, with no seed row.
            db.execSQL("CREATE TABLE $MOOVER ($MV_ID INTEGER PRIMARY KEY AUTOINCREMENT,$MV_MID INTEGER, $MV_NAME TEXT," +
                    " $MV_PHONE TEXT); ")

            // Its columns are stored under the strings "sid", "pid", "mname" and "mcol".
            db.execSQL("CREATE TABLE $MITEM ($MI_ID INTEGER PRIMARY KEY AUTOINCREMENT,$MI_MID INTEGER, $MI_PID INTEGER," +
                    " $MI_NAME TEXT, $MI_COL INTEGER); ")

            // MK_IN and MK_SELL are DATETIME, and MK_GTIN and MK_SERIAL are TEXT.
            db.execSQL("CREATE TABLE $MARK ($MK_ID INTEGER PRIMARY KEY AUTOINCREMENT,$MK_PID INTEGER, $MK_GTIN TEXT," +
                    " $MK_SERIAL TEXT, $MK_IN DATETIME, $MK_SELL DATETIME); ")

            // P_SUM is INTEGER and P_VID is TEXT.
            db.execSQL("CREATE TABLE $PLAN ($P_ID INTEGER PRIMARY KEY AUTOINCREMENT,$P_PID INTEGER, $P_IDPERS INTEGER," +
                    " $P_SUM INTEGER, $P_VID TEXT); ")

            // Only two data columns: a product id and a count.
            db.execSQL("CREATE TABLE $ENDDATES ($EN_ID INTEGER PRIMARY KEY AUTOINCREMENT,$EN_PID INTEGER," +
                    " $EN_COL INTEGER); ")


            // Last table created. CR_LIVE, CR_BLOCK and CR_RANG are INTEGER.
            db.execSQL("CREATE TABLE $CRPT ($CR_ID INTEGER PRIMARY KEY AUTOINCREMENT,$CR_URL TEXT," +
                    " $CR_TIME TEXT, $CR_LIVE INTEGER, $CR_BLOCK INTEGER, $CR_TIME_BLOCK TEXT, $CR_RANG INTEGER); ")
        }

        // при смене версии все таблицы удаляются и создаются заново
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No foreign keys are declared, so the drop order does not matter. IF EXISTS lets the
        // upgrade succeed on an old file that never had some of the newer tables.
        db.execSQL("DROP TABLE IF EXISTS $ACTION")
        db.execSQL("DROP TABLE IF EXISTS $ACTIONPRICE")
        db.execSQL("DROP TABLE IF EXISTS $BASKET")
        db.execSQL("DROP TABLE IF EXISTS $ORDERS")
        db.execSQL("DROP TABLE IF EXISTS $ITEMS")
        db.execSQL("DROP TABLE IF EXISTS $OPTION")
        db.execSQL("DROP TABLE IF EXISTS $PERSONAL")
        db.execSQL("DROP TABLE IF EXISTS $SMENA")
        db.execSQL("DROP TABLE IF EXISTS $KASSA")
        db.execSQL("DROP TABLE IF EXISTS $NUMERATOR")
        db.execSQL("DROP TABLE IF EXISTS $KLIENTS")
        db.execSQL("DROP TABLE IF EXISTS $SKIDKA")
        db.execSQL("DROP TABLE IF EXISTS $MARKUP")
        db.execSQL("DROP TABLE IF EXISTS $SETTS")
        db.execSQL("DROP TABLE IF EXISTS $CHUT")
        db.execSQL("DROP TABLE IF EXISTS $EQUIPMENT")
        db.execSQL("DROP TABLE IF EXISTS $SMENAPROD")
        db.execSQL("DROP TABLE IF EXISTS $SKLAD")
        db.execSQL("DROP TABLE IF EXISTS $ROOM")
        db.execSQL("DROP TABLE IF EXISTS $BARCODE")
        db.execSQL("DROP TABLE IF EXISTS $TIMESTAMP")
            // KKM, TABEL, SELLERS, SELPRICE, MOOVER, MITEM, MARK, PLAN, ENDDATES and CRPT are
            // dropped like the earlier tables; the drop list must name every table onCreate
            // creates.
            db.execSQL("DROP TABLE IF EXISTS $KKM")

            db.execSQL("DROP TABLE IF EXISTS $TABEL")
            db.execSQL("DROP TABLE IF EXISTS $SELLERS")
            db.execSQL("DROP TABLE IF EXISTS $SELPRICE")

            db.execSQL("DROP TABLE IF EXISTS $MOOVER")
            db.execSQL("DROP TABLE IF EXISTS $MITEM")

            db.execSQL("DROP TABLE IF EXISTS $MARK")
            db.execSQL("DROP TABLE IF EXISTS $PLAN")
            db.execSQL("DROP TABLE IF EXISTS $ENDDATES")
            // Each of the 31 CREATE statements in onCreate has a matching drop in this method. A
            // new table needs an entry in both places, or the onCreate call below fails on the
            // existing table.
            db.execSQL("DROP TABLE IF EXISTS $CRPT")

        // Re-running onCreate inside the same upgrade transaction rebuilds every table and
        // re-inserts the seed rows. After any version increase, only those seed rows remain.
        onCreate(db)
    }



}
