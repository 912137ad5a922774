/*
 * Converts a value to a number by casting it to String and parsing it. Any failure returns 0
 * instead of throwing.
 */
package com.dt.chauffeurman;

public class GConvert 
	{
		/**
		 * Any exception gives 0: a non-String argument, null, or text that is not a valid int. For
		 * example, "42" gives 42, while "4.2" and "3000000000" both give 0.
		 */
		public static int ToInt(Object objValue)
		{
			int Value=0;
			try
			{
				Value=Integer.parseInt((String) objValue);
			}
			catch(Exception ex)
			{
			}
			return Value;
		}
		
		public static long ToInt64(Object objValue)
		{
			long Value= 0;
			try
			{
				Value=Long.parseLong((String) objValue);
			}
			catch(Exception ex)
			{
			}
			return Value;
		}
		
		public static double ToDouble(Object objValue)
		{
			double Value=0;
			try
			{
				Value=Double.parseDouble((String) objValue);
			}
			catch(Exception ex)
			{
			}
			return Value;
		}
		
		public static float ToFloat(Object objValue)
		{
			 float Value=0;
			try
			{
				Value=Float.parseFloat((String) objValue);
			}
			catch(Exception ex)
			{
			}
			return Value;
		}
		
	}
