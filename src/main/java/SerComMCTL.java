/*
 * Exchanges framed request and reply packets with a serial device through jSerialComm, keeping all
 * state in static fields. init must run first to allocate the receive buffer, then connect opens
 * the port and binds IN and OUT, and disconnect closes it. cmd builds and sends a frame, and
 * rx_string gathers the reply into the shared buffer m_octet_in, setting ok_flag and rx_strok. The
 * query helpers read those flags and buffer bytes right after each cmd call. main chains init,
 * connect, a detection query and disconnect.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import com.fazecast.jSerialComm.SerialPort;

public class SerComMCTL {
    private static InputStream IN;
    private static OutputStream OUT;
    private static SerialPort ser_port;
    /**
     * Receive buffer of 100 entries, each holding one byte as 0 to 255 with index 0 the first byte
     * received; rx_string fills it, and every helper reads it after cmd.
     */
    private static int [] m_octet_in;
    public static boolean ok_flag;
    /**
     * Set only when a reply's trailing checksum matched; ok_flag is set instead by a reply
     * starting with 0x55 followed by 0x01.
     */
    public static boolean rx_strok;
    private static boolean scom_busy;
    private static byte    com_busy_events;
    /**
     * com_busy_events increments only while it is at most this value, so it tops out at 21.
     */
    private static final byte max_events = 20;
    private static boolean  port_open;
    public static boolean Coff_M_detected;
    private static int RX_time_out;
    /**
     * RX_time_out of 0 makes rx_string fall back to this 200 ms default.
     */
    private static final int RX_time_out_def = 200;
    public static void init ()
    {
     m_octet_in = new int [100];
     ok_flag=false;
     rx_strok = false;
     scom_busy = false;
     com_busy_events = 0;
     port_open = false;
     Coff_M_detected = false;
     RX_time_out = 0;
     // Until connect replaces it, writes go to an in-memory stream, while IN remains unset.
     OUT= new ByteArrayOutputStream();

    }

    /**
     * Sends the 01 01 01 probe and sets Coff_M_detected only on a checksum-valid reply; nothing
     * here clears it again.
     */
    public static boolean find_coffee_M()
    {
    int [] pole = new int [3];
    pole[0] = 0x01;
    pole[1] = 0x01;
    pole[2] = 0x01;
    cmd (pole);
    if (rx_strok )
    {
        Coff_M_detected = true;
        return true;
    }
    else return false;
    }

    public static void connect (String port, int speed) {
        port_open = false;
        try {
            ser_port = SerialPort.getCommPort(port);
            // Uses 8 data bits, one stop bit and no parity; any exception is swallowed, so
            // port_open stays false if setup fails before openPort returns.
            ser_port.setComPortParameters(speed, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            port_open = ser_port.openPort();
            IN = ser_port.getInputStream();
            OUT = ser_port.getOutputStream();
        }
        catch (Exception e) { }
    }
    public static void disconnect() {
        if (port_open) {
            port_open = false;
            ser_port.closePort();
        }
    }

    /**
     * Overrides the reply timeout for a single exchange, then restores the default, and returns
     * the shared buffer itself, so entries past the reply length may hold older data.
     */
    public static int[] cmd (int [] dataIn, int timeout)
    {
    RX_time_out = timeout;
    cmd (dataIn);
    RX_time_out = 0;
    return m_octet_in;
    }

    public static synchronized int[] cmd (int [] dataIn)
    {
    int [] dataOut;
    int tx_bytes_rmd = 1, i, checksum =0;
    int event = 0;
    byte ix_tx =0x03;

    dataOut = new int [0];
    ok_flag =false;
    rx_strok = false;
    if (dataIn.length < 3 ) return dataOut;

    // Waits for another exchange to finish for up to 4000 ms, giving up with an empty array.
    if (scom_busy)
     {
         Chrono tmwt = new Chrono ();

         while (scom_busy) {
             if (tmwt.time() >= 4000) return dataOut;
         }
        if (com_busy_events <= max_events) com_busy_events++;

     }

     scom_busy = true;

     // Makes up to three attempts, since ix_tx starts at 3 and drops by one per pass; a reply
     // setting ok_flag or rx_strok zeroes it and stops the loop.
     do {

        if (new Chrono (100).time_out()) {
            Chrono tm_out = new Chrono (50);
            while (!tm_out.time_out());
            ix_tx --;
            continue;
        }

        int av =0;

        try {
        av = IN.available();
        }
        catch (Exception e) {  }

        // Discards bytes already waiting so the reply parse starts only with data arriving after
        // this request.
        if ( av >= 1 )
        {

            try {

                byte in_pole[] = new byte [av];
                IN.read (in_pole);

            }
            catch (Exception e) { }
         }

        try
        {

            OUT.write (0x55); //sync byte
            OUT.write (dataIn[0]); //mesage source
            OUT.write (dataIn[1]); //mesage dest
            OUT.write (dataIn[2]); //msg len
            tx_bytes_rmd = dataIn[2];
         }
         catch (IOException e) { }

        i= 3;
        // Checksum is the low byte of source, destination, length and payload, e.g. set_thermo(90)
        // sends 55 25 02 02 5A 83, since 0x25+0x02+0x02+0x5A is 0x83.
        checksum = dataIn[0] + dataIn[1] + dataIn[2];
        // The length byte counts itself plus the payload, so length 1 sends no payload and length
        // 2 sends only dataIn[3].
        while (tx_bytes_rmd != 1)
        {
            try
            {
                 OUT.write (dataIn[i]);
            }
            catch(IOException e){ }
           checksum += dataIn[i];
           tx_bytes_rmd--;
           i++;
        }
        checksum &= 0xff;
        try {
            OUT.write (checksum);
        } catch (IOException e) {  }

     ix_tx--;
     event = rx_string();

     if (ok_flag) ix_tx = 0;
     if (rx_strok) ix_tx = 0;

     } while (ix_tx != 0 );

    scom_busy = false;
    // Copies the byte count reported by rx_string from the last attempt, so a silent device yields
    // an empty array.
    dataOut = new int [event];
    for (i=0; i < dataOut.length; i++)
    {
      dataOut [i] = m_octet_in [i];
    }
    return dataOut;
    }

    /**
     * Reads reply bytes until a complete frame, an ok or error packet, or a full buffer ends the
     * loop, or until the timeout expires, and returns how many bytes it stored.
     */
    private static int rx_string ()
    {
     int i;
     int p = 0;
     int c_checksum, s_checksum, c_delka;
     int st_timeout_ms;
     c_delka = 500;
     c_checksum =0;
     for (i=0; i < 20; i++) m_octet_in[i] = 0;
     ok_flag = false;
     rx_strok = false;

     i = -1;

     int len = -1;
     int av=0;
     int rx = 1;

     if (RX_time_out == 0) st_timeout_ms = RX_time_out_def;
     else st_timeout_ms = RX_time_out;
     Chrono c1_chrono = new Chrono (st_timeout_ms);

     while (!c1_chrono.time_out())
     {
       // rx never changes, so i is reset to 1 each pass and only a zero set further down stops the
       // loop before the timeout.
       if (rx!=0) i = 1;
       else i = 0;

       try {
       av = IN.available();
       }
       catch (Exception e) { }
       byte in_pole[] = new byte[av];

       if (av >= 1) System.out.println("av >=1 \n");

       try {
           len = IN.read (in_pole);
         }
       catch (Exception e){ }

        if ( (len) > 0 )
        {
            System.out.println("len >0, poin: " + p + ", len: " + len + "\n");
          byte out_p =0;


          do {

              int ix_t = in_pole[out_p] & 0xff ;

              m_octet_in[p] = ix_t ;

                if (p > 0)
                {
                    if (c_delka != 1)
                    {
                        c_checksum += ix_t;

                        System.out.println("tempo: " + ix_t + "\n");
                        System.out.println("c_checksum: " + c_checksum + "\n");
                    }

                }
                p++;
                out_p++;
                len--;
                c_delka--;


                // After the second byte, c_delka becomes that byte minus one; e.g. a second byte
                // of 3 sums one more byte, then treats the next one as the checksum, leaving
                // c_delka at 0.
                if (p == 2) //ziskat delku ramce
                {
                    c_delka = ix_t - 1;
                    if (c_delka <= 0) c_delka = 500;
                }

            }
            while (len >= 1 && p < 100);

            if (p >= 100 ) i = 0;
            // Checked only after a whole chunk, so the checksum compared is the last byte stored
            // in that chunk.
            if (c_delka == 0)
            {
                s_checksum = m_octet_in [p - 1];
                c_checksum &= 0xff;
                if (s_checksum == c_checksum) {
                    rx_strok = true;
                    i = 0;
                }
                else
                {
                    i = 0;
                }
            }

            // A second byte of 0x01 after the sync marks an ok reply, while 0xff ends the read as
            // an error packet without setting either flag.
            if (m_octet_in[0] == 0x55)
            {
                if (m_octet_in[1] == 0x01) {
                    ok_flag = true;
                    i =0;
                }
                if (m_octet_in[1] == 0xff) i=0;     //chybovy paket
            }

        }
        if (i == 0 ) break;
     }

    System.out.println("breaking\n");

    return p;
    }

    public static String maincontrolID () {
        String mctlID = "";
        int i;
        int [] pole1 = new int [3];
        pole1[0] = 0x03;
        pole1[1] = 0x01;
        pole1[2] = 0x01;
        cmd (pole1);

        if (rx_strok) {
            // Builds the ID from the 20 bytes at indexes 2 through 21, each cast to a char.
            for (i=2; i < 22 ; i++ ) mctlID = mctlID + (char)m_octet_in[i];
        }
        return mctlID;
    }

    public static String thermostatID () { //Get Thermoblock ID:
        String therID = "";
        int [] pole1 = new int [3];
        // Up to three tries; the result is byte 2, a dot, then bytes 3 and 4, or empty on failure.
        for (int i = 3; i != 0; i--) {
            pole1 [0] = 0x25;
            pole1 [1] = 0x05; //ID query
            pole1 [2] = 0x01;
            cmd(pole1);

            if ((rx_strok)&(i != 0)) {
                therID = therID + (char)m_octet_in[2];
                therID = therID + ".";
                therID = therID + (char)m_octet_in[3];
                therID = therID + (char)m_octet_in[4];
                break;
            }
        }
        return therID;
    }

    public static int actualwatertemp() {
        int mcterr = 3;
        int [] pole1 = new int [3];

        do {
            pole1[0] = 0x25;
            pole1[1] = 0x01;
            pole1[2] = 0x01; //Get Water Temp Deg C
            cmd (pole1);

            // A reading of 0xff counts as invalid; after three failures 0 is returned, which looks
            // the same as a real 0 reading.
            if ((rx_strok)&&(m_octet_in[2] != 0xff)) {
                return m_octet_in[2];
            }

            mcterr--;
        } while (mcterr != 0);

        return 0;
    }

    public static boolean set_thermo(int data) {

        byte mcterr = 3;
        int [] pole1 = new int [4];
        // Clamps the setpoint to 2 through 210, e.g. 250 is sent as 210.
        if (data < 2) data = 2;
        if (data > 210) data = 210;
        do {
                pole1[0] = 0x25;
                pole1[1] = 0x02;
                pole1[2] = 0x02;
                pole1[3] = data; //Set Water Temp Deg C
                cmd (pole1);
            if (ok_flag) return true;
            mcterr--;
        }  while (mcterr != 0);

        return false;
    }

    public static boolean thermo_enable(boolean enable) {
        boolean result;
        int [] pole1 = new int [3];
        if (enable == true) {
            pole1[0] = 0x25;
            pole1[1] = 0x03;
            pole1[2] = 0x01; //Enable Thermoblock
        } else {
            pole1[0] = 0x25;
            pole1[1] = 0x04; //Disable Thermoblock
            pole1[2] = 0x01;
        }

        result = false;
        // A single attempt, true only when the reply set ok_flag.
        cmd (pole1);
        if (ok_flag) result =  true;

        return result;
    }


    /**
     * Sends the same probe as find_coffee_M but leaves Coff_M_detected untouched.
     */
    public static boolean present () {
        int [] pole1 = new int [3];
        pole1[0] = 0x01;
        pole1[1] = 0x01;
        pole1[2] = 0x01;
        cmd (pole1);
        return rx_strok;
    }

    public static void main (String args[]) {
        System.out.println("mirek\n");
        init ();
        // args[0] is the port name and args[1] the baud rate, parsed as an int.
        connect (args[0], Integer.parseInt(args[1]));
        boolean res = find_coffee_M();
        System.out.println("res: " + res);
        disconnect ();
    }
}
