// Element types and their flags (input of FlagImporter)
pElemType = ElemTypeAdd("ACE8", 7);
pElemType->AlarmAdd(new CTAlarmProfileDVXFlags(a, b, EmsProtUtils::EMS_APP_ERROR, 3, LOW_VOLTAGE));
pElemType->AlarmAdd(new CTAlarmProfileDVXFlagsTwoState(a, b, EMS_APP_WARNING, 4, TEMP_HIGH, EMS_APP_ERROR, 4, TEMP_HIGH));
pElemType = ElemTypeAdd("EMPTY", 8);
