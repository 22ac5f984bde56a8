-- Records the first commit's own tests (src/main/java/unit/test) expect in the IdM database,
-- loaded by suite.FirstCommitTestsSuiteTest into jdbc:standin:mem:idm-unittests after sql/idm.sql.

-- Person types as the tests see them (DbAffiliationFactoryTest, DefaultEmailRoutingDeciderTest,
-- DirectoryServerMappingTest, PhoneNumberMergingTest, ProvisioningMasterMappingTest): retirees
-- and emeriti are staff types, exceptions have the primary affiliation "exception", students and
-- the BTI affiliates get an Exchange mailbox, alumni mail forwarding only.
delete from provisioning_types;
insert into provisioning_types values ('faculty', 'faculty', 5, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('staff', 'staff', 10, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('academic', 'faculty', 15, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('student', 'student', 20, 'MB', 'Y', 'N', 'N', 2160, 'N', 'Y');
insert into provisioning_types values ('temporary', 'staff', 30, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('emeritus', 'emeritus', 40, 'MB', 'N', 'Y', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('retired faculty', 'retiree', 45, 'NO', 'Y', 'N', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('retiree', 'retiree', 50, 'NO', 'Y', 'N', 'N', 720, 'Y', 'N');
insert into provisioning_types values ('exception', 'exception', 60, 'NO', 'Y', 'N', 'N', 720, 'N', 'N');
insert into provisioning_types values ('exception - w/sponsor', 'exception', 61, 'NO', 'Y', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('associate', 'associate', 65, 'NO', 'Y', 'N', 'N', 720, 'N', 'N');
insert into provisioning_types values ('affiliate', 'affiliate', 70, 'MB', 'N', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('affiliate - BTI', 'affiliate', 71, 'MB', 'N', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('affiliate - Cornell Alumni Magazine', 'affiliate', 72, 'MB', 'N', 'N', 'Y', 720, 'N', 'N');
insert into provisioning_types values ('alumni', 'alumni', 80, 'ME', 'N', 'N', 'N', 720, 'N', 'N');
insert into provisioning_type_permits values ('alumni', 'cu.alumni');
insert into affiliation_entitlements values ('faculty', 'exchange');
insert into affiliation_entitlements values ('faculty', 'mailforwarding');
insert into affiliation_entitlements values ('staff', 'exchange');
insert into affiliation_entitlements values ('staff', 'mailforwarding');
insert into affiliation_entitlements values ('student', 'exchange');
insert into affiliation_entitlements values ('student', 'mailforwarding');
insert into affiliation_entitlements values ('student', 'cmail');
insert into affiliation_entitlements values ('emeritus', 'exchange');
insert into affiliation_entitlements values ('emeritus', 'mailforwarding');
insert into affiliation_entitlements values ('affiliate', 'exchange');
insert into affiliation_entitlements values ('affiliate', 'mailforwarding');
insert into affiliation_entitlements values ('alumni', 'mailforwarding');
insert into edupersonaffiliations values ('staff', 'member', 'N');
insert into edupersonaffiliations values ('faculty', 'member', 'N');

-- Job codes with special handling (JobTest, PersonInfoTest, ProvisioningMasterMappingTest,
-- WorkdayWithMocksTest): hidden in directory, hidden in ProvMaster, no new-hire notice, type.
insert into prov_jobcode_special_cases values ('10103', 'Y', 'N', 'Y', 'academic');
insert into prov_jobcode_special_cases values ('10239', 'Y', 'Y', 'Y', null);
insert into prov_jobcode_special_cases values ('11083', 'Y', 'N', 'Y', 'affiliate');
insert into prov_jobcode_special_cases values ('11159', 'Y', 'N', 'Y', 'staff');
insert into prov_jobcode_special_cases values ('11580', 'Y', 'Y', 'Y', null);
insert into prov_jobcode_special_cases values ('11581', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11082', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11125', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11209', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11380', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('10829', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11119', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11208', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11560', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11248', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11381', 'N', 'N', 'Y', null);
insert into prov_jobcode_special_cases values ('11588', 'N', 'N', 'Y', null);
