/*
 * Wraps a 4x4 float matrix stored as a 16-entry column-major array, the layout
 * android.opengl.Matrix uses, with entries 12 to 14 holding the translation. The transform methods
 * copy the receiver and return a new matrix, so calls can be chained. asString writes a
 * '|'-separated text form that fromString reads back.
 */
package invision;

import android.opengl.Matrix;
import android.util.Log;

public class ModelMatrix{
	private float[] mData = new float[16];
	public static final ModelMatrix NORMALIZE = new ModelMatrix();
	public ModelMatrix(){
		this(1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1);
	}
	/**
	 * Copies the first 16 entries of full, so a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ModelMatrix(float[] full){
		for(int i=0;i<mData.length;i++){
			mData[i]=full[i];
		}
	}
	public ModelMatrix(ModelMatrix mat){
		for(int i=0;i<mData.length;i++){
			mData[i]=mat.mData[i];
		}
	}
	public ModelMatrix(float f1,float f2,float f3,float f4,float f5,float f6,float f7,float f8,float f9,float f10,float f11,float f12,float f13,float f14,float f15,float f16){
		mData[0]=f1;
		mData[1]=f2;
		mData[2]=f3;
		mData[3]=f4;
		mData[4]=f5;
		mData[5]=f6;
		mData[6]=f7;
		mData[7]=f8;
		mData[8]=f9;
		mData[9]=f10;
		mData[10]=f11;
		mData[11]=f12;
		mData[12]=f13;
		mData[13]=f14;
		mData[14]=f15;
		mData[15]=f16;
	}
	/**
	 * Returns the backing array itself, so writing to it changes this matrix.
	 */
	public float[] getData(){
		return mData;
	}
	public boolean isNormalize(){
		return equals(NORMALIZE);
	}
	// element-wise comparison with a small tolerance
	public boolean equals(ModelMatrix another){
		for(int i=0;i<mData.length;i++){
			// The tolerance is absolute: 1.0 and 1.0000005 match, but 1.0 and 1.00001 do not.
			if(mData[i]-another.mData[i]>=1e-6f||mData[i]-another.mData[i]<=-1e-6f){
				return false;
			}
		}
		return true;
	}
	public final String asString(){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<mData.length-1;i++){
			sb.append(mData[i]).append("|");
		}
		sb.append(mData[mData.length-1]);
		return sb.toString();
	}
	/**
	 * Fills a new identity matrix in order, so "1|2" sets entries 0 and 1 and leaves the rest as
	 * identity. A bad number, null input or more than 16 parts is logged, and the entries parsed
	 * before the error are kept.
	 */
	public static ModelMatrix fromString(String l){
		ModelMatrix m = new ModelMatrix();
		try{
			String[] ls = l.split("\\|");
			for(int i=0;i<ls.length;i++){
				m.mData[i] = Float.parseFloat(ls[i]);
			}
		}catch (Exception e) {
			Log.e("MY_TAG_Z", "Exception", e);
		}
		return m;
	}
	@Override
	public String toString() {
		// Each printed line holds four consecutive array entries, which in column-major order is
		// one column.
		return "{"+mData[0]+"-"+mData[1]+"-"+mData[2]+"-"+mData[3]+"\n"
				+mData[4]+"-"+mData[5]+"-"+mData[6]+"-"+mData[7]+"\n"
				+mData[8]+"-"+mData[9]+"-"+mData[10]+"-"+mData[11]+"\n"
				+mData[12]+"-"+mData[13]+"-"+mData[14]+"-"+mData[15]+"\n}";
	}
	/**
	 * Returns this × T(x,y,z), a move along the matrix's own axes, and only the translation
	 * entries change. From identity, transation(1,2,3) sets entries 12, 13 and 14 to 1, 2 and 3.
	 */
	public ModelMatrix transation(float x,float y,float z){
		ModelMatrix m = new ModelMatrix(this);
		m.mData[12] = x*mData[0]+y*mData[4]+z*mData[8]+mData[12];
		m.mData[13] = x*mData[1]+y*mData[5]+z*mData[9]+mData[13];
		m.mData[14] = x*mData[2]+y*mData[6]+z*mData[10]+mData[14];
		return m;
	}
	/**
	 * Left-multiplies by a rotation about X (R·M), mixing rows 1 and 2 of every column,
	 * translation included. Values are read from the unchanged receiver, so no entry is
	 * overwritten before it is used.
	 */
	public ModelMatrix rotateX(double degree){
		ModelMatrix m = new ModelMatrix(this);
		float sin_d = (float)Math.sin(Math.toRadians(degree));
		float cos_d = (float)Math.cos(Math.toRadians(degree));
		m.mData[1] = mData[1]*cos_d-mData[2]*sin_d;
		m.mData[5] = mData[5]*cos_d-mData[6]*sin_d;
		m.mData[9] = mData[9]*cos_d-mData[10]*sin_d;
		m.mData[13] = mData[13]*cos_d-mData[14]*sin_d;
		m.mData[2] = mData[1]*sin_d+mData[2]*cos_d;
		m.mData[6] = mData[5]*sin_d+mData[6]*cos_d;
		m.mData[10] = mData[9]*sin_d+mData[10]*cos_d;
		m.mData[14] = mData[13]*sin_d+mData[14]*cos_d;
        return m;		
	}
	/**
	 * Computes R_y·M, mixing rows 0 and 2. At 90 degrees on identity, entry 8 becomes about 1 and
	 * entry 2 becomes -1.
	 */
	public ModelMatrix rotateY(float degree){
		Log.e("MY_TAG","rotateY77"+degree);
		ModelMatrix m = new ModelMatrix(this);
		float sin_d = (float)Math.sin(Math.toRadians(degree));
		float cos_d = (float)Math.cos(Math.toRadians(degree));
		m.mData[0] = mData[0]*cos_d+mData[2]*sin_d;
		m.mData[4] = mData[4]*cos_d+mData[6]*sin_d;
		m.mData[8] = mData[8]*cos_d+mData[10]*sin_d;
		m.mData[12] = mData[12]*cos_d+mData[14]*sin_d;
		m.mData[2] = -mData[0]*sin_d+mData[2]*cos_d;
		m.mData[6] = -mData[4]*sin_d+mData[6]*cos_d;
		m.mData[10] = -mData[8]*sin_d+mData[10]*cos_d;
		m.mData[14] = -mData[12]*sin_d+mData[14]*cos_d;
        return m;		
	}
	public ModelMatrix invert(){
		float[] inverse = new float[16];
        Matrix.invertM(inverse, 0, mData, 0);	
        return new ModelMatrix(inverse);
	}
	/**
	 * Returns this × m, so when the result is applied to a vector, m acts first.
	 */
	public ModelMatrix multiply(ModelMatrix m){
		float[] result = new float[16];
		Matrix.multiplyMM(result, 0,mData, 0,m.mData, 0);
		return new ModelMatrix(result);
	}
	
}
