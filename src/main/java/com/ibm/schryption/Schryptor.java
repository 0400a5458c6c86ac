package com.ibm.schryption;

final class Schryptor {

    private static final int S_LENGTH = 8;
    private static final int SCH_COL_INC = 1;
    private static final int SCH_ROW_INC = 1;
    
    private int[]     s_col = new int[S_LENGTH];
    private int[]     s_row = new int[S_LENGTH];
    private boolean[] s_col_inc = new boolean[S_LENGTH];
    private boolean[] s_row_inc = new boolean[S_LENGTH]; 
    private int index_col = 0;
    private int index_row = 0;
    private byte[][] schryptorKey = null;

    /**
     *  Schryptor constructor: Default constructor not allowed.
     * @param keyData byte[][]
     * @throws MalformedByteException 
     */
    Schryptor(byte[][] keyData)throws MalformedByteException {
        super();
        if (keyData==null){
            throw new RuntimeException("Null Schryptor key");
        }
        schryptorKey = keyData;
        int startingCol = keyData[4][2] % 8;
        int startingRow = keyData[5][9] % 16;
        int[] initialColRow = Schryption.getSchInitialColRow(keyData, 
                startingCol == 0 ? SCH_COL_INC : startingCol,
                startingRow == 0 ? SCH_ROW_INC : startingRow);
        index_col = initialColRow[0];
        index_row = initialColRow[1];
        
        int[] bytePos;
        for ( int i=0; i<S_LENGTH; i++) {
            bytePos = Schryption.getBytePosition(keyData[i][i]);
            s_col[i] = bytePos[0];
            s_row[i] = bytePos[1];
            s_col_inc[i] = false;
            s_row_inc[i] = false;
        }
        // allow the first entry to increment since if we do not
        // allow this then we will never increment the next 
        // s_row element.
        s_row_inc[0] = true;
    }
    
    protected byte schrypt(byte cByte)throws MalformedByteException {
        byte sByte = getSchryptionValue(schryptorKey);
        if ( Schryption.DEBUG ) 
        {
    		Schryption.print("schryption: " 
        			+ "byte_value[" + index_col + "][" + index_row + "]="
        			+ cByte + ",  cByte=" + cByte + ", sByte=" + sByte
        			+ ", new=" + (cByte ^ sByte));
		}
        byte newByte = (byte)(cByte ^ sByte);
        if ( newByte <0 || newByte > 127 ) {
            throw new MalformedByteException("Invalid byte value[" 
                + index_col + "][" + index_row + "]: " + newByte);
        }
        // scramble the key after each schrypt
        scrambleKey(schryptorKey[index_col][index_row]);
        
        incrementS_Values();
        increment();
        return newByte;
    }

  /*
   *  This method takes advantage of current structure of schryptor key
   */
  private byte getSchryptionValue(byte[][] keyData)
                                                throws MalformedByteException{
    byte byteValue = (byte)(keyData[s_col[0]][s_row[0]] 
                ^ (( keyData[s_col[1]][s_row[1]] | keyData[s_col[2]][s_row[2]]))) ;
    byteValue = (byte)( byteValue ^ (keyData[s_col[2]][s_row[6]] & keyData[s_col[3]][s_row[7]]));

    // Now xor the above value with an average of 8 values of the schryptor key
    byte avgByte = 0;
    for ( int i=0; i<S_LENGTH; i++){
       avgByte = (byte) (avgByte + keyData[s_col[i]][s_row[i]]);
    }
    avgByte = (byte)(avgByte/S_LENGTH);

    if ( avgByte < 128 && avgByte >= 0)
        byteValue = (byte)(byteValue ^ avgByte );

    if ( byteValue >127 || byteValue < 0 ) {
        throw new MalformedByteException("getSchryptionValue: Result byte is invalid: "
                + byteValue);
    }

    return byteValue;
  }

    /*
     *  scrambleKey()
     *
     *  Scramble schryptor key with last used byte
     */
private void scrambleKey(byte scrambleByte){
    for ( int c=0; c<S_LENGTH; c++){
        for ( int r=0; r<S_LENGTH; r++){
            schryptorKey[s_col[c]][s_row[r]] = (byte)(schryptorKey[s_col[c]][s_row[r]] ^ scrambleByte);
        }
    }
}
    /*
     *  incrementS_Values
     *
     *  Go thru and if previous element has carried then increment its
     *  col or row accordingly. If reach max for a col or row then
     *  increment the remaining cells to their next position.
     */
private void incrementS_Values(){
    for ( int i =0; i<S_LENGTH; i++) {
        if ( s_col_inc[i] ) {
          s_col[i] = (s_col[i] + 1) % 8;
          s_col_inc[i] = false;
        }
      	if  ( s_row_inc[i] ) {
        	s_row[i] = (s_row[i] + 1) % 16;
        	// every entry but the first waits for the next carry
        	if ( i > 0 ) {
          		s_row_inc[i] = false;
        	}
      	}
    }
    // propagate row carries to the following entries
    updateIncrement(s_row_inc, s_row, 16);
    // now if we rolled over for the last element then it
    // is time to increment the column position
    if (s_row_inc[7] && (s_row[7] + 1) % 16 == 0 ) {

        updateIncrement(s_col_inc, s_col, 8);
    }
}

    private static boolean[] updateIncrement(boolean[] value_inc, int[] value, int modBase){
        value_inc[0] = true; // for consistency
        for ( int i = 0; i<S_LENGTH; i++ ) {
            if ( value_inc[i] ) {
                if (((value[i]+1) % modBase) == 0 ){
                    if ( i+1 >= S_LENGTH ) {
                        value_inc[0] = true;
                    } else {
                        // increment the next one
                        value_inc[i+1] = true;
                    }
                }
            }
        }
        return value_inc;
    }

    private void increment(){

      // set the row before you increment the col
      if (((index_col + 1) % 8) < index_col) {
        index_row = (index_row + 1) % 16;
      }
      index_col = (index_col + 1)%8; // next byte array

    }


   protected int getIndexCol() { return index_col; }
   protected  int getIndexRow() { return index_row; }
}
