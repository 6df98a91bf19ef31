// Alarm groups and their flags (input of GroupFlagImporter)
void Alarms_Amplifier::Add() {
  AlarmAdd(new CTAlarmProfileDVXFlags(a, b, EMS_BIOS_WARNING, 1, FAN_STOPPED));
}
