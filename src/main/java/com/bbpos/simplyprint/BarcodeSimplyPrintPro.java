package com.bbpos.simplyprint;

import java.io.UnsupportedEncodingException;

/*
 * class simply printer pro barcode
 * create barcode data packet
 */
public class BarcodeSimplyPrintPro{
	
	/**
	 * barcodeType picks the packet layout in getBarcodeData. 72 and 73 add a length byte, 100 to
	 * 102 build the extended packet, and any other value builds the plain one.
	 */
	private byte barcodeType;
	private int moduleWidth;
	private int height;
	private int errorLevel;
	private String content;
	private String charsetName = "gbk"; // use gbk as default charset
	
	/**
	 * Width, height and error level stay 0 here. buildPacket then uses its defaults, but
	 * buildExtPacket sends the zeros as they are.
	 */
	public BarcodeSimplyPrintPro( byte barcodeType )
	{
		this.barcodeType = barcodeType;
	}	
	
	public BarcodeSimplyPrintPro( byte barcodeType, int moduleWidth, int height, int errorLevel )
	{
		this.barcodeType = barcodeType;
		this.moduleWidth = moduleWidth;
		this.height = height;
		this.errorLevel = errorLevel;
	}
	
	public BarcodeSimplyPrintPro( byte barcodeType, int moduleWidth, int height, int errorLevel, String content )
	{
		this.barcodeType = barcodeType;
		this.moduleWidth = moduleWidth;
		this.height = height;
		this.errorLevel = errorLevel;
		this.content = content;
	}
	
	/**
	 * set barcode parameters
	 */
	public void setBarcodeParam( byte moduleWidth, byte height, byte errorLevel )
	{
		// The height byte is read unsigned, so 200 stays 200.
		this.moduleWidth = moduleWidth;
		this.height = height & 0xff;
		this.errorLevel = errorLevel;
	}
	
	/**
	 * set barcode content, charset name by default is "gbk"
	 */	
	public void setBarcodeContent( String content )
	{
		this.content = content;
	}
	
	/**
	 * set barcode content, set charsetName if other than "gbk" is needed
	 */
	public void setBarcodeContent( String content, String charsetName )
	{
		this.content = content;
		this.charsetName = charsetName;
	}
	
	/**
	 * get barcode data data packet
	 */
	public byte[] getBarcodeData()
	{
		// content must be set before this call, because every path reads it.
		byte[] barcodeData = null; 
		
		switch( barcodeType ) {
		case 72:
			// The length byte is the char count, so for counts above 255 only the low 8 bits are
			// kept.
			barcodeData = this.buildPacket( content, barcodeType, (byte)content.length() );
			break;
		///////////////////////////////////////////////////
		case 73:
			int codeLength = 0; // data length
			int contentLength = 0;
			char[] contents;	
			// The content after switches and digit packing must fit in these 1024 bytes.
			byte[] tempData = new byte[1024];
			int i = 0;
			boolean isNumCodeA = false;
			boolean NumCodeB = false;
			boolean NumCodeC = false;
			boolean isNum = false; 
			
			contentLength = content.length();
			codeLength = contentLength;
			contents = content.toCharArray();	
							
			for( i = 0; i < contentLength; i++ )
			{
				byte current = (byte)contents[i];
				if( current>=0 && current<=0x1f )			// only code A
				{
					// switch to code A if not already in it
					if( ( i == 0 ) || ( !isNumCodeA ) )
					{
						// Output position is the input index plus the bytes added so far: +2 per
						// switch and -1 per packed digit pair. For example, a control char first
						// puts the switch at 0 and 1, codeLength becomes 3, and the char goes to
						// 2.
						tempData[i + (codeLength - contentLength) ] = 0x7b;
						tempData[i + (codeLength - contentLength) + 1] = 0x41;
						codeLength = codeLength + 2;
						isNumCodeA = true;
						NumCodeB = false;
						NumCodeC = false;
					}
					tempData[i + (codeLength - contentLength)] = current;
				}
				else
				{
					if( current >= 0x30 && current <= 0x39 )
					{
						// judge if 8+ consistent digits
						// to use code c
						if( !NumCodeC )
						{
							// Code C is entered only when the current digit is followed by at
							// least eight more digits, nine in a row. While in Code C, isNum keeps
							// its last value.
							for( int j = 1; j < 9; j++)
							{
								if( (i+j) == contentLength || !isNum( (byte)contents[i+j] ) )
								{
									isNum = false;
									break;
								}
								if( j == 8 )
								{
									isNum = true;
								}
							}
						}
						
						if( isNum )
						{
							// only start with code C in continuous digits
							if( !NumCodeC )
							{
								tempData[i + (codeLength - contentLength)] = 0x7b;
								tempData[i + (codeLength - contentLength) +1] = 0x43;	
								codeLength = codeLength + 2;
								
								isNumCodeA = false;
								NumCodeB = false;
								NumCodeC = true;
							}
							// pack two digits into one byte
							if( i != (contentLength - 1) )
							{
								byte next = (byte)contents[ i + 1 ];
								if( isNum( next ) )
								{
									// '4' and '7' become the byte 47. codeLength drops by one
									// because two chars give one byte, and i++ skips the second
									// char.
									tempData[i + (codeLength - contentLength)] = (byte)( (current - 0x30) * 10 +  (next - 0x30 ) );
									codeLength--;
									i++;
									continue;
								}
							}
						}
					}
					// 0x7b is now code b
					if( !NumCodeB )
					{
						// A trailing odd digit, or any non-digit after Code C, lands here and
						// switches to Code B.
						tempData[i + (codeLength - contentLength) ] = 0x7b;
						tempData[i + (codeLength - contentLength) +1] = 0x42;
						codeLength = codeLength + 2;
						
						NumCodeB = true;
						isNumCodeA = false;
						NumCodeC = false;
					}
					// '{' is sent as "{{" so that it is not read as a code set switch.
					if( current == 0x7b )
					{
						tempData[i + (codeLength - contentLength)] = 0x7b;
						codeLength++;
					}
					tempData[i + (codeLength - contentLength)] = current;
				}					
			}
			// Only the first codeLength bytes of tempData are passed on.
			barcodeData = this.buildPacket( new String(tempData, 0, codeLength), barcodeType, (byte)codeLength );
			break;
		///////////////////////////////////////////////////
		case 100:
		case 101:
		case 102:
			barcodeData = this.buildExtPacket( content, barcodeType, moduleWidth, height, errorLevel );
			break;
		///////////////////////////////////////////////////
		default:
			barcodeData = this.buildPacket( content, barcodeType );
			break;
		}		
		return barcodeData;	
	}
 
	/*
	 * create barcode packet
	 */
	private byte[] buildPacket( String content, byte ...configData )
	{
		byte[] data = null;

		try {
			// An empty charsetName means the platform default charset. An unknown name makes this
			// method, and so getBarcodeData, return null.
			if( !"".equals( charsetName ) )
				data = content.getBytes( charsetName );
			else
				data = content.getBytes();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;  
		}
		// header, type byte(s) and data; a single type byte leaves a trailing zero
		byte barcodePacket[] = new byte[ 4 * 3 + 1 + data.length ];
		
		// module width
		int i = 0;
		barcodePacket[ i++ ] = 0x1d;
		barcodePacket[ i++ ] = 0x77;
		// Out-of-range settings are replaced: width outside 2..6 becomes 2, height outside 1..255
		// becomes 0xa2, and error level outside 0..3 becomes 0.
		if( ( 2 <= moduleWidth ) && ( 6 >= moduleWidth ) )
			barcodePacket[ i++ ] = (byte)moduleWidth;
		else
			barcodePacket[ i++ ] = 2;
				
		// height
		barcodePacket[ i++ ] = 0x1d;
		barcodePacket[ i++ ] = 0x68;
		if( ( 1 <= height ) && ( 255 >= height ) )
			barcodePacket[ i++ ] = (byte)height;
		else
			barcodePacket[ i++ ] = (byte)0xa2;
		
		// error level
		barcodePacket[ i++ ] = 0x1d;
		barcodePacket[ i++ ] = 0x48;
		if( ( 0 <= errorLevel ) && ( 3 >= errorLevel ) )
			barcodePacket[ i++ ] = (byte)errorLevel;
		else
			barcodePacket[ i++ ] = (byte)0x0;
	
		// print barcode command, followed by config data and content
		barcodePacket[ i++ ] = 0x1d;
		barcodePacket[ i++ ] = 0x6b;	
		
		for( int j = 0; j < configData.length; j++)
			barcodePacket[ i++ ] = configData[ j ];
		for( int j = 0; j < data.length; j++)
			barcodePacket[ i++ ] = data[ j ];
		return barcodePacket;
	}
	
	/*
	 * create extended barcode packet
	 */
	private byte[] buildExtPacket( String content, byte type, int moduleWidth, int height, int errorLevel )
	{
		byte[] data = null;
		try {
			if( !"".equals( charsetName ) )
				data = content.getBytes( charsetName );
			else
				data = content.getBytes();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;  
		}
		// Ten fixed bytes come before the data, and the parameters are sent without range checks.
		byte[] barcodePacket = new byte[ 10 + data.length ];
		
		// 29.90 followed by the extended type
		barcodePacket[ 0 ] = 0x1d;
		barcodePacket[ 1 ] = 0x5a;
		// Types 100, 101 and 102 become 0, 1 and 2.
		barcodePacket[ 2 ] = (byte)( type - 0x64 );
		// 27.90 followed by the parameters
		barcodePacket[ 3 ] = 0x1b;
		barcodePacket[ 4 ] = 0x5a;
		
		barcodePacket[ 5 ] = (byte)( moduleWidth );
		barcodePacket[ 6 ] = (byte)( height );
		barcodePacket[ 7 ] = (byte)( errorLevel);
		
		// The length is sent low byte first, so 300 bytes gives 44 then 1.
		barcodePacket[ 8 ] = (byte)( data.length % 256 );
		barcodePacket[ 9 ] = (byte)( data.length / 256 );
		System.arraycopy( data, 0, barcodePacket, 10, data.length );
		return barcodePacket;
	}
	
	/*
	 * check if byte is an ASCII digit
	 */
	public static boolean isNum( byte temp )
	{
		// Only '0' to '9' count.
		if( (temp>=0x30) && (temp<=0x39) )
			return true;
		else
			return false;
	}
}
