-- element types (input of DeviceTypeImporter)
INSERT INTO element_type (name, family, type_code, virtual, gateway, dvx_module) VALUES ('ACE8', 'amp', 71, False, True, False) IF NOT EXISTS;
INSERT INTO element_type (name, family, type_code, virtual, gateway, dvx_module) VALUES ('OTHER', 'amp', 72, False, False, False) IF NOT EXISTS;
