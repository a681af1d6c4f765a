# JAI operations of the NASS importer, read by JAI when it starts
descriptor	hec2.fia.agriculture.nass.importer.CropIdFilteringDescriptor
rendered	hec2.fia.agriculture.nass.importer.CropIdFilteringDescriptor	hec2.fia.agriculture.nass	CropIdFiltering	CropIdFilteringRIF
