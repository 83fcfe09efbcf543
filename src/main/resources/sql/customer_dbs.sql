SELECT
  d.id AS domain_id,
  p.id AS partition_id,
  p.name AS p_name,
  a.id AS account_id,
  a.account_num,
  a.bill_day,
  d.flags AS d_flags,
  p.flags AS p_flags,
  a.flags AS a_flags,
  p.extents_flags AS e_flags,
  h.provider_fk AS provider_id,
  d.domain_host_fk,
  ds.db_name,
  ds.name AS ds_name,
  ds.pri_dc_fk,
  ds.pri_host,
  ds.pri_port,
  ds.bak_dc_fk,
  ds.bak_host,
  ds.bak_port,
  rds.name AS rds_name,
  rds.pri_host AS rpri_host,
  rds.pri_port AS rpri_port,
  rds.bak_host AS rbak_host,
  rds.bak_port AS rbak_port
FROM `partition` p
  JOIN domain d ON d.id = p.domain_fk
  JOIN domain_host h ON h.id = d.domain_host_fk
  JOIN account a ON a.id = p.account_fk
  JOIN data_source ds ON ds.id = p.data_source_fk
  LEFT JOIN data_source rds ON rds.id = p.replica_data_source_fk
