/*
 * Editing state for a fixed number of photos: each slot holds an original and a changed image path
 * plus filter, mask and scale-direction codes. InitTemplate fills every slot from bundled sample
 * photos, and SetOriginalPhoto later replaces one slot.
 */
package com.briroto.happybirthday.Utils;

public class WorkUnit
{		
	public int m_nVideoTemplate;	
	public int m_nSound;	
	public int m_nScaleDirection[];
	public String m_strOriginalImage[];
	public String m_strChangedImage[];
	public int m_nFilter[];
	public int m_nMask[];
	public int m_nSelectImage = 0;
	
	public WorkUnit(int nTemplate)
	{
		m_nVideoTemplate = nTemplate;		
		m_nSound = 0;		
		// Sizes follow Utils.PHOTO_COUNT at construction; changing that field later leaves
		// existing units at their old size.
		m_nScaleDirection = new int[Utils.PHOTO_COUNT];
		
		m_strOriginalImage = new String[Utils.PHOTO_COUNT];
		m_strChangedImage = new String[Utils.PHOTO_COUNT];
		
		m_nFilter = new int[Utils.PHOTO_COUNT];
		m_nMask = new int[Utils.PHOTO_COUNT];
	}
		
	public boolean InitTemplate()
	{
		for (int i = 0; i < m_strOriginalImage.length; i++)
		{
			// The copy result is ignored, so the path is set even if the asset was missing.
			Utils.copyAssetsToSdcard(String.format("photo%d.jpg", i), String.format("photo%d.jpg", i));
			
			m_strOriginalImage[i] = String.format("%s/photo%d.jpg", Utils.OUT_TEMP_PATH, i);
			m_strChangedImage[i] = m_strOriginalImage[i];
			
			m_nFilter[i] = 0;
			m_nMask[i] = 0;
			m_nScaleDirection[i] = 0;
		}
		
		return true;
	}
	
	public void SetOriginalPhoto(int nIndex, String strFile)
	{
		m_strOriginalImage[nIndex] = strFile;
		m_strChangedImage[nIndex] = strFile;
	}	
}
